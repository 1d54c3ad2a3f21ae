/*
 * Plain serializable record of a customer that belongs to a workspace, with contact fields and a
 * creation time.
 */
package com.veldenix.app.classes;

import java.io.Serializable;
import java.util.Date;

public class Customer implements Serializable {
    public int ID;
    public int WorkspaceID;
    public String Name;
    public String Address;
    public String EMail;
    public String Phone;
    public String Contact;
    public Date Created;
}
