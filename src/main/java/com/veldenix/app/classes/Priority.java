/*
 * Value holder for one priority option: an ID, a name and two ints named Color and Background, all
 * set by the constructor.
 */
package com.veldenix.app.classes;

public class Priority
{
    public int    ID;
    public String Name;
    public int    Color;
    public int    Background;

    //***************************************** Constructors *****************************************
    public Priority(int ID, String name, int color, int background)
    {
        this.ID = ID;
        this.Name = name;
        this.Color = color;
        this.Background = background;
    }

}
