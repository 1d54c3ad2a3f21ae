/*
 * Pairs a theme ID with a color int and an OnlyPro flag, which the two-argument constructor leaves
 * false.
 */
package com.veldenix.app.classes;

public class Theme {

    public int ID;
    public int Color;
    public boolean OnlyPro;

    public Theme(int ID, int Color) {
        this.ID = ID;
        this.Color = Color;
    }

    public Theme(int ID, int Color, boolean OnlyPro) {
        this.ID = ID;
        this.Color = Color;
        this.OnlyPro = OnlyPro;
    }
}
