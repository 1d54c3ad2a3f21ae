/*
 * Plain data holder: an ID, two URL strings and an InsertProtocol flag.
 */
package com.veldenix.app.classes;

public class SyncResponse
{
    public int     ID;
    public String  URL;
    public String  URL_Thumb;
    public boolean InsertProtocol;
}
