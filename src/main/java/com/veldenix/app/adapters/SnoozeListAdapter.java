/*
 * Binds Snooze objects to snooze_item rows of a ListView, showing each name and marking the
 * selected one. The theme accent is resolved once in the constructor and applied to every check
 * icon. Rows are reused through a ViewHolder kept as the view's tag. remove drops an entry from
 * the list and builds a whole new adapter for the ListView instead of notifying the current one.
 */
package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldenix.app.R;
import com.veldenix.app.classes.Snooze;
import com.veldenix.app.util.TextView_Medium;

import java.util.List;

/**
 * Adapter for a ListView of Snooze entries. The entry whose ID equals selectedSnoozeID gets a check
 * icon tinted with the theme accent.
 */
public class SnoozeListAdapter extends BaseAdapter {
    /**
     * Static fields shared by every instance, so the most recent constructor call decides which
     * context and activity all of them use.
     */
    private static Context context;
    private static Activity activity;
    private SnoozeListAdapter adapter;
    private List<Snooze> snoozeItems;
    private ListView listView;
    private int color;
    private int selectedSnoozeID;

    public SnoozeListAdapter(Context _context, List<Snooze> _snoozeItems, Activity _activity, ListView _listView, int _selectedSnoozeID)
    {
        super();
        context = _context;
        snoozeItems = _snoozeItems;
        activity = _activity;
        adapter = this;
        listView = _listView;
        selectedSnoozeID = _selectedSnoozeID;
        color = fetchPrimaryColor();
    }

    public static class ViewHolder
    {
        TextView_Medium SnoozeName;
        ImageView CheckIcon;
    }

    @Override
    public int getCount()
    {
        return snoozeItems.size();
    }

    /**
     * The same list object goes to the new adapter, so the removal shows up there. setAdapter
     * makes the ListView redraw from it, and the new constructor resolves the color again.
     */
    public void remove(int position) {
        snoozeItems.remove(position);
        adapter = new SnoozeListAdapter(context, snoozeItems, activity, listView, selectedSnoozeID);
        listView.setAdapter(adapter);
    }

    @Override
    public Object getItem(int position)
    {
        return snoozeItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        SnoozeListAdapter.ViewHolder holder;
        final Snooze item = snoozeItems.get(position);

        if(convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.snooze_item, null);

            holder = new SnoozeListAdapter.ViewHolder();

            holder.SnoozeName = vi.findViewById(R.id.snoozeName);

            holder.CheckIcon = vi.findViewById(R.id.checkIcon);

            vi.setTag(holder);
        }
        else
        {
            holder = (SnoozeListAdapter.ViewHolder) vi.getTag();
        }

        // Matching is by the entry's ID field, not by row index, so the check stays with the entry
        // when entries before it are removed.
        holder.CheckIcon.setVisibility((item.ID == selectedSnoozeID) ? View.VISIBLE : View.GONE);
        holder.CheckIcon.setColorFilter(color);

        holder.SnoozeName.setText(item.Name);

        return vi;
    }

    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }
}
