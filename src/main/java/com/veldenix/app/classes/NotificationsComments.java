/*
 * Plain data holder for a workspace ID, a Checked string and a comment type.
 */
package com.veldenix.app.classes;

public class NotificationsComments
{

    public int    WorkspaceID;
    public String Checked;
    public int    CommentType;

}
