/*
 * Builds the fixed list of snooze choices with localized names; a fresh list is created on every
 * call.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.R;

import java.util.ArrayList;

public class Snooze
{
    public int    ID;
    public String Name;
    public int    MinutesToAdd;

    //***************************************** Constructors *****************************************
    public Snooze(int ID, int Minutes, String Name)
    {
        this.ID = ID;
        this.MinutesToAdd = Minutes;
        this.Name = Name;
    }

    /**
     * Offers 5, 10, 15, 30 and 60 minutes with IDs 0 to 4, so each ID equals its list position.
     */
    public static ArrayList<Snooze> GetSnoozes(Context context)
    {
        ArrayList<Snooze> Snooze = new ArrayList();
        Snooze.add(new Snooze(0, 5, context.getString(R.string.snooze_option_1)));
        Snooze.add(new Snooze(1, 10, context.getString(R.string.snooze_option_2)));
        Snooze.add(new Snooze(2, 15, context.getString(R.string.snooze_option_3)));
        Snooze.add(new Snooze(3, 30, context.getString(R.string.snooze_option_4)));
        Snooze.add(new Snooze(4, 60, context.getString(R.string.snooze_option_5)));
        return Snooze;

    }

    /**
     * Looks up by list position; an ID outside 0 to 4 throws IndexOutOfBoundsException.
     */
    public static Snooze GetSnooze(Context context, int ID)
    {
        return GetSnoozes(context).get(ID);
    }
}
