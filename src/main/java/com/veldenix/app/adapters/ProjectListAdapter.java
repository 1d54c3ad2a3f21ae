/*
 * Lists projects by Headline and passes both a tap and a long press on a row to the
 * ProjectListCallback given at construction, along with the project and its position. The row
 * layout defaults to workspace_item. The second constructor swaps in another layout, which must
 * still contain the workspaceName and mainItem views that getView looks up.
 */
package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.veldenix.app.R;
import com.veldenix.app.classes.Project;
import com.veldenix.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;

public class ProjectListAdapter extends BaseAdapter {

  public static class ViewHolder {
      RelativeLayout MainItem;
      TextView_RobotoSlab_Regular Headline;
  }

  private Context context;
  private ArrayList<Project> projectItems;
  private Activity activity;

  private int layout = R.layout.workspace_item;

  public static interface ProjectListCallback {
    void onProjectClick(Project item, int position);
  }

  /**
   * Called directly from the row listeners, so it must be non-null before any row is tapped.
   */
  private ProjectListCallback projectListCallback;

  public ProjectListAdapter(Context context, ArrayList<Project> projectItems, Activity activity, ProjectListCallback pListCallback) {
    this.context = context;
    this.projectItems = projectItems;
    this.activity = activity;
    this.projectListCallback = pListCallback;
  }

  public ProjectListAdapter(Context context, ArrayList<Project> projectItems, Activity activity, ProjectListCallback pListCallback, int layout) {
    this.context = context;
    this.projectItems = projectItems;
    this.activity = activity;
    this.projectListCallback = pListCallback;
    this.layout = layout;
  }

  @Override
  public int getCount() {
    return projectItems.size();
  }

  @Override
  public Object getItem(int position) {
    return projectItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View row, ViewGroup parent) {
    // get current project item
    final Project projectItem = projectItems.get(position);

    ViewHolder viewHolder = null;

      if (row == null) {
        LayoutInflater inflater = (LayoutInflater)
            context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflate projects list entry xml
        row = inflater.inflate(layout, null);
        viewHolder = new ViewHolder();
        viewHolder.Headline = row.findViewById(R.id.workspaceName);
        viewHolder.MainItem = row.findViewById(R.id.mainItem);
        row.setTag(viewHolder);
      }
      else {
        viewHolder = (ViewHolder)row.getTag();
      }

      viewHolder.Headline.setText(projectItem.Headline);

      // Listeners are replaced on every bind and capture this bind's item and position, so a
      // recycled row reports the project it now shows.
      viewHolder.MainItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          projectListCallback.onProjectClick(projectItem, position);
        }
      });

      viewHolder.MainItem.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

          // Returning true consumes the long press, so the plain click listener does not also fire
          // for the same touch.
          projectListCallback.onProjectClick(projectItem, position);
          return true;
        }
      });

    return row;
  }

}
