/*
 * Renders notification settings per workspace. Each row shows the workspace name and a spinner
 * with five fixed levels, and picking a level writes the matching status code back onto the
 * Notifications object in the list. The labels are read from resources once in the constructor.
 * Each getView builds a fresh spinner adapter, selects the entry for the item's current status,
 * attaches a selection listener bound to that item and tints the spinner background black. The
 * caller keeps the same list, so it can read the chosen statuses from it afterwards.
 */
package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.veldenix.app.R;
import com.veldenix.app.classes.Notifications;
import com.veldenix.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;
import java.util.List;

public class NotificationsListAdapter extends BaseAdapter {

  public static class ViewHolder {
      RelativeLayout MainItem;
      Spinner spinner;
      TextView_RobotoSlab_Regular Headline;
  }

  /**
   * Static, so each new instance replaces the context and activity seen by every instance.
   */
  private static Context context;
  private ArrayList<Notifications> notificationsItems;
  private static Activity activity;


  String no = "";
  String all = "";

  String from_normal = "";
  String from_high = "";
  String from_critical = "";

  /**
   * The labels are looked up here once, so getView does not query resources for every row.
   */
  public NotificationsListAdapter(Context context, ArrayList<Notifications> notificationsItems, Activity activity) {
    this.context = context;
    this.notificationsItems = notificationsItems;
    this.activity = activity;

    no = context.getString(R.string.noone);
    all = context.getString(R.string.all);

    from_normal = context.getString(R.string.from_normal);
    from_high = context.getString(R.string.from_high);
    from_critical = context.getString(R.string.from_critical);
  }

  @Override
  public int getCount() {
    return notificationsItems.size();
  }

  @Override
  public Object getItem(int position) {
    return notificationsItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View row, ViewGroup parent) {
    // get current notification item
    final Notifications item = notificationsItems.get(position);

    ViewHolder viewHolder = null;

      if (row == null) {
        LayoutInflater inflater = (LayoutInflater)
            context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflate notifications list entry xml
        row = inflater.inflate(R.layout.notifications_item, null);
        viewHolder = new ViewHolder();
        viewHolder.Headline = row.findViewById(R.id.workspaceName);
        viewHolder.MainItem = row.findViewById(R.id.mainItem);
        viewHolder.spinner = row.findViewById(R.id.spinner);
        row.setTag(viewHolder);
      }
      else {
        viewHolder = (ViewHolder)row.getTag();
      }

      viewHolder.Headline.setText(item.Workspace);

      // Setup spinner

      // Create an ArrayAdapter using the string list and a custom spinner layout
      List<String> list = new ArrayList<String>();
      // Order matters: the spinner index is the status code plus one, from index 0 for status -1
      // up to index 4 for status 3.
      list.add(all);
      list.add(from_normal);
      list.add(from_high);
      list.add(from_critical);
      list.add(no);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner, list);

      adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
      viewHolder.spinner.setAdapter(adapter);

      // A status outside -1 to 3 falls through every branch and keeps index 0, so the spinner
      // shows the first label. Example: status 2 selects index 3, the from_critical label.
      int position_index = 0;
      if(item.NotificationStatus == -1) { // All
        position_index = 0;
      }
      else if (item.NotificationStatus == 0) {
        position_index = 1;
      }
      else if (item.NotificationStatus == 1) {
        position_index = 2;
      }
      else if (item.NotificationStatus == 2) {
        position_index = 3;
      }
      else if (item.NotificationStatus == 3) {
        position_index = 4;
      }
      viewHolder.spinner.setSelection(position_index);
      // A new listener is attached on every bind and captures this row's item, so a recycled row
      // writes only to the item it currently shows.
      viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Reverses the mapping above: picking index 4 stores status 3, and index 0 stores -1.
          // Only the in-memory item changes, and nothing is saved here.
          int notificationStatus = 0;
          if(position == 0) { // all
            notificationStatus = -1;
          }
          else if (position == 1) { // from normal
            notificationStatus = 0;
          }
          else if (position == 2) { // high
            notificationStatus = 1;
          }
          else if (position == 3) { // critical
            notificationStatus = 2;
          }
          else if (position == 4) { // noone
            notificationStatus = 3;
          }

          item.NotificationStatus = notificationStatus;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing
        }
      });

      // Theme spinner
      Drawable drawable = viewHolder.spinner.getBackground().getConstantState().newDrawable();
      // SRC_ATOP paints the black color only over the drawable's existing pixels, so the
      // background keeps its shape.
      drawable.setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_ATOP);
      // setBackground exists from API 16 on; older versions fall back to setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        viewHolder.spinner.setBackground(drawable);
      } else {
        viewHolder.spinner.setBackgroundDrawable(drawable);
      }

    return row;
  }
}
