/*
 * Lists Sort entries by name in sort_item rows of a ListView and puts an accent-tinted check icon
 * on the row at the selected index. The color is resolved from the activity theme in the
 * constructor. getView reuses recycled rows through a ViewHolder stored as the view tag and sets
 * the check again on every bind.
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
import com.veldenix.app.classes.Sort;
import com.veldenix.app.util.TextView_Hind;

import java.util.List;

public class SortListAdapter extends BaseAdapter {
    /**
     * These are instance fields, not static ones, so separate adapters of this class keep their
     * own context and activity.
     */
    private Context context;
    private Activity activity;
    private SortListAdapter adapter;
    private List<Sort> sortItems;
    private ListView listView;
    private int color;
    private int selectedID;
    private View.OnClickListener removeListener;

    public SortListAdapter(Context _context, List<Sort> _sortItems, Activity _activity, ListView _listView, int _selectedID)
    {
        super();
        context = _context;
        sortItems = _sortItems;
        activity = _activity;
        adapter = this;
        listView = _listView;
        selectedID = _selectedID;
        // Depends on activity being set first, because the accent lookup goes through its theme.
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
        return sortItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return sortItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        SortListAdapter.ViewHolder holder;
        final Sort item = sortItems.get(position);

        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.sort_item, null);

            holder = new SortListAdapter.ViewHolder();

            holder.Name = vi.findViewById(R.id.Name);

            holder.CheckIcon = vi.findViewById(R.id.checkIcon);

            vi.setTag(holder);
        }
        else
        {
            holder = (SortListAdapter.ViewHolder) vi.getTag();
        }

        // Selection compares the row index, not any field of Sort; with selectedID 0, only the
        // first row shows the check.
        holder.CheckIcon.setVisibility((position == selectedID) ? View.VISIBLE : View.GONE);
        holder.CheckIcon.setColorFilter(color);

        holder.Name.setText(item.Name);

        return vi;
    }

    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        // Passing true for the resolve flag follows attribute references, so typedValue.data holds
        // the final color value rather than a reference.
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public interface ReminderListCallback {
        void onClick(String text, int ID);
    }
}
