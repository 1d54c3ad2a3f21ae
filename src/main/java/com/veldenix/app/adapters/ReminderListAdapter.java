/*
 * Shows a list of plain strings in a ListView, one reminder_item row each, and marks the row whose
 * index equals the selected ID with a check icon tinted in the theme accent color. The constructor
 * stores the list and resolves the color once. getView then inflates new rows or reuses recycled
 * ones through a ViewHolder kept as the view tag, and fills them from the list on every bind.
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
import com.veldenix.app.util.TextView_Hind;

import java.util.List;

public class ReminderListAdapter extends BaseAdapter {
    /**
     * Static, so every new adapter of this class overwrites the context and activity that all
     * existing instances read.
     */
    private static Context context;
    private static Activity activity;
    private ReminderListAdapter adapter;
    private List<String> reminderItems;
    private ListView listView;
    private int color;
    private int selectedID;
    private View.OnClickListener removeListener;

    public ReminderListAdapter(Context _context, List<String> _reminderItems, Activity _activity, ListView _listView, int _selectedID)
    {
        super();
        context = _context;
        reminderItems = _reminderItems;
        activity = _activity;
        adapter = this;
        listView = _listView;
        selectedID = _selectedID;
        // Must run after activity is assigned above, because fetchPrimaryColor reads that
        // activity's theme.
        color = fetchPrimaryColor();
    }

    public static class ViewHolder
    {
        TextView_Hind Name;
        ImageView CheckIcon;
    }

    @Override
    public int getCount()
    {
        return reminderItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return reminderItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row index doubles as the ID, so IDs follow positions rather than items.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ReminderListAdapter.ViewHolder holder;
        final String item = reminderItems.get(position);

        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.reminder_item, null);

            holder = new ReminderListAdapter.ViewHolder();

            holder.Name = vi.findViewById(R.id.Name);

            holder.CheckIcon = vi.findViewById(R.id.checkIcon);

            vi.setTag(holder);
        }
        else
        {
            holder = (ReminderListAdapter.ViewHolder) vi.getTag();
        }

        // Visibility is set in both cases because a recycled row keeps the state of the item it
        // showed before; with selectedID 2, only the third row shows the check.
        holder.CheckIcon.setVisibility((position == selectedID) ? View.VISIBLE : View.GONE);
        holder.CheckIcon.setColorFilter(color);

        holder.Name.setText(item);

        return vi;
    }

    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public interface ReminderListCallback {
        void onClick(String text, int ID);
    }
}
