/*
 * Binds a list of Workspace objects to list rows, showing each workspace's Headline and passing
 * taps and long presses to a callback supplied by the caller, along with the item and its
 * position. Rows are recycled through a ViewHolder kept in the view's tag, so the views are looked
 * up by id only when a row is first inflated. The adapter keeps the caller's list by reference, so
 * it reads whatever that list holds at bind time.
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
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;

public class WorkspaceListAdapter extends BaseAdapter{

    private ArrayList<Workspace> workspaceItems;
    private Context context;
    private Activity activity;

    private WorkspaceListCallback workspaceListCallback;
    /**
     * Row layout, which the second constructor can replace. Any layout used must contain views
     * with the ids workspaceName and mainItem, because getView looks up both.
     */
    private int layout = R.layout.workspace_item;

    public WorkspaceListAdapter(Context context, ArrayList<Workspace> workspaceItems,
                                Activity activity, WorkspaceListCallback workspaceListCallback){
        this.context = context;
        this.workspaceItems = workspaceItems;
        this.activity = activity;
        this.workspaceListCallback = workspaceListCallback;
    }

    public WorkspaceListAdapter(Context context, ArrayList<Workspace> workspaceItems,
                                Activity activity, WorkspaceListCallback workspaceListCallback, int layout){
        this.context = context;
        this.workspaceItems = workspaceItems;
        this.activity = activity;
        this.workspaceListCallback = workspaceListCallback;
        this.layout = layout;
    }


    /**
     * Holds the two row views for each inflated row, so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        TextView_RobotoSlab_Regular Headline;
        RelativeLayout MainItem;
    }

    @Override
    public int getCount() {
        return workspaceItems.size();
    }

    @Override
    public Object getItem(int i) {
        return workspaceItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Workspace workspaceItem = workspaceItems.get(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout attributes on the row's root element that need a parent
            // are not applied.
            convertView = mInflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.Headline = convertView.findViewById(R.id.workspaceName);
            holder.MainItem = convertView.findViewById(R.id.mainItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.Headline.setText(workspaceItem.Headline);

        // Both listeners are replaced on every bind, so a recycled row reports the workspace and
        // position it now shows, not the ones it showed before.
        holder.MainItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workspaceListCallback.onWorkspaceClick(workspaceItem, position);
            }
        });

        holder.MainItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                workspaceListCallback.onWorkspaceLongClick(workspaceItem, position);
                // Returning true consumes the long press, so releasing it does not also fire the
                // click listener.
                return true;
            }
        });



        return convertView;
    }

    /**
     * Implemented by the caller. Both methods receive the bound Workspace and its position in the
     * list.
     */
    public interface WorkspaceListCallback {
       void onWorkspaceClick(Workspace workspaceItem, int position);
       void onWorkspaceLongClick(Workspace workspaceItem, int position);
    }
}
