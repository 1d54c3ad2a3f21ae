/*
 * Backs a ListView used to pick one priority. The accent color for the check is resolved from the
 * activity theme once in the constructor. remove deletes from the list and then puts a rebuilt
 * adapter on the same ListView, so the view shows the shortened list.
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
import com.veldenix.app.classes.Priority;
import com.veldenix.app.util.RoundedImageView;
import com.veldenix.app.util.TextView_Medium;

import java.util.List;

/**
 * Lists priorities with a circle and a name in each priority's own color. The item whose ID equals
 * selectedPriorityID gets the accent-colored check.
 */
public class PriorityListAdapter extends BaseAdapter {

  public static class ViewHolder {
    TextView_Medium PriorityName;
    ImageView CheckIcon;
    RoundedImageView Circle;
  }

  /**
   * Static, so each constructed adapter replaces the context and activity seen by all instances,
   * including the one that remove creates.
   */
  private static Context context;
  private List<Priority> priorityItems;
  private static Activity activity;
  private PriorityListAdapter adapter;
  private ListView listView;
  private int selectedPriorityID;
  private int color;

  public PriorityListAdapter(Context context, List<Priority> priorityItems, Activity activity, ListView listView, int selectedPriorityID) {
    this.context = context;
    this.priorityItems = priorityItems;
    this.activity = activity;
    this.adapter = this;
    this.listView = listView;
    this.selectedPriorityID = selectedPriorityID;

    // Get primary color
    this.color = fetchPrimaryColor();
  }

  @Override
  public int getCount() {
    return priorityItems.size();
  }

  /**
   * Removes by index from the list, which must be in range. It then sets a new adapter with the
   * same list, ListView and selected ID, and the list redraws from that new adapter rather than
   * from a notify call on this one. Example: removing index 0 of three priorities leaves two rows,
   * and the check stays on the selected ID if that item remains.
   */
  public void remove(int position) {
    priorityItems.remove(position);
    adapter = new PriorityListAdapter(context, priorityItems, activity, listView, selectedPriorityID);
    listView.setAdapter(adapter);
  }

  @Override
  public Object getItem(int position) {
    return priorityItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View row, ViewGroup parent) {
    // get current priority item
    final Priority item = priorityItems.get(position);

    ViewHolder viewHolder = null;

    if (row == null) {
      LayoutInflater inflater = (LayoutInflater)
          context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      // Inflate priority list entry xml
      row = inflater.inflate(R.layout.priority_item, null);
      viewHolder = new ViewHolder();
      viewHolder.PriorityName = row.findViewById(R.id.priorityName);
      viewHolder.CheckIcon = row.findViewById(R.id.checkIcon);
      viewHolder.Circle = row.findViewById(R.id.circle);

      row.setTag(viewHolder);
    }
    else {
      viewHolder = (ViewHolder)row.getTag();
    }

    // Set on every bind so a recycled row does not keep the previous row's check.
    viewHolder.CheckIcon.setVisibility(item.ID == selectedPriorityID ? View.VISIBLE: View.GONE);

    viewHolder.CheckIcon.setColorFilter(color);
    // The same circle drawable is set on every bind and then tinted with the priority's own color,
    // which is also used for its name text.
    viewHolder.Circle.setImageResource(R.drawable.circle_priority);
    viewHolder.Circle.setColorFilter(item.Color);
    viewHolder.PriorityName.setTextColor(item.Color);
    viewHolder.PriorityName.setText(item.Name);

    return row;
  }

  private int fetchPrimaryColor() {
    TypedValue typedValue = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    int color = typedValue.data;

    return color;
  }


}
