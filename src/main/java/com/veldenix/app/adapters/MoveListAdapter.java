/*
 * Shows workspaces as a pick list with each workspace's Headline. A check icon tinted with the
 * theme's accent color appears on the rows whose ID equals the selected ID given to the
 * constructor. The accent is resolved once at construction and reused by every getView call.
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
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.TextView_Hind;

import java.util.List;

public class MoveListAdapter extends BaseAdapter {

  public static class ViewHolder {
    TextView_Hind Name;
    ImageView CheckIcon;
  }

  /**
   * Static, so each new instance overwrites the context and activity used by all instances.
   */
  private static Context context;
  private View.OnClickListener removeListener;
  private List<Workspace> workspaceItems;
  private static Activity activity;
  private MoveListAdapter adapter;
  private ListView listView;
  private int selectedID;
  private int color;

  /**
   * activity must be assigned before fetchPrimaryColor runs, because the color is resolved from
   * its theme.
   */
  public MoveListAdapter(Context context, List<Workspace> workspaceItems, Activity activity, ListView listView, int selectedID) {
    this.context = context;
    this.workspaceItems = workspaceItems;
    this.activity = activity;
    this.adapter = this;
    this.listView = listView;
    this.selectedID = selectedID;

    // Get primary color
    this.color = fetchPrimaryColor();
  }

  @Override
  public int getCount() {
    return workspaceItems.size();
  }



  @Override
  public Object getItem(int position) {
    return workspaceItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View row, ViewGroup parent) {
    // get current workspace item
    final Workspace item = workspaceItems.get(position);

    MoveListAdapter.ViewHolder viewHolder = null;

    if (row == null) {
      LayoutInflater inflater = (LayoutInflater)
          context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      // Inflate workspace list entry xml
      row = inflater.inflate(R.layout.sort_item, null);
      viewHolder = new ViewHolder();
      viewHolder.Name = row.findViewById(R.id.Name);
      viewHolder.CheckIcon = row.findViewById(R.id.checkIcon);

      row.setTag(viewHolder);
    }
    else {
      viewHolder = (MoveListAdapter.ViewHolder)row.getTag();
    }

    // Visibility is set on every bind, so a recycled row that showed the check loses it. If no
    // item matches selectedID no check is shown, and duplicate IDs would show several.
    viewHolder.CheckIcon.setVisibility(item.ID == selectedID ? View.VISIBLE: View.GONE);
    viewHolder.CheckIcon.setColorFilter(color);

    viewHolder.Name.setText(item.Headline);

    return row;
  }

  public static interface ReminderListCallback {
    void onClick (String value, int position);
  }

  /**
   * Resolves colorAccent from the activity theme, following references, and returns the data field
   * as a packed color int.
   */
  private int fetchPrimaryColor() {
    TypedValue typedValue = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    int color = typedValue.data;

    return color;
  }

}
