/*
 * Builds the list of sort choices, each pairing a localized name with an SQL ORDER BY fragment in
 * Value; a fresh list is made on every call.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.R;

import java.util.ArrayList;

public class Sort
{
    public int    ID;
    public String Value;
    public String Name;

    //***************************************** Constructors *****************************************
    public Sort(int ID, String value, String name)
    {
        this.ID = ID;
        this.Value = value;
        this.Name = name;
    }

    public static ArrayList<Sort> GetSorts(Context context)
    {
        ArrayList<Sort> Sort = new ArrayList();
        Sort.add(new Sort(0, "Sort asc, priority desc, created desc", context.getString(R.string.sort_option_1)));
        // Rows whose Date is NULL, the text 'null' or empty sort after dated rows, which are then
        // ordered by Date.
        Sort.add(new Sort(1, "Sort asc, case when Date IS NULL OR Date = 'null' OR Date='' then 1 else 0 end, Date", context.getString(R.string.sort_option_2)));
        Sort.add(new Sort(2, "Sort asc, ID desc", context.getString(R.string.sort_option_3)));
        Sort.add(new Sort(3, "Sort asc, AssignedUserID desc", context.getString(R.string.sort_option_4)));
        Sort.add(new Sort(4, "Sort asc, Headline COLLATE NOCASE asc", context.getString(R.string.sort_option_5)));
        Sort.add(new Sort(6, "Sort asc, completedate desc", context.getString(R.string.sort_option_6)));

        return Sort;
    }

    /**
     * Picks by list position, not by ID: positions 0 to 4 match their IDs, but the entry with ID 6
     * sits at position 5.
     */
    public static Sort GetSort(Context context, int ID)
    {
        return GetSorts(context).get(ID);
    }
}
