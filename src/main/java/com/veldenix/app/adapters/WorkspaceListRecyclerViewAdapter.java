package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.veldenix.app.R;
import com.veldenix.app.classes.Workspace;

import java.util.ArrayList;

/**
 * Adapter for workspaces. Clicks and long clicks are passed to WorkspaceListCallback.
 */
public class WorkspaceListRecyclerViewAdapter extends RecyclerView.Adapter<WorkspaceListRecyclerViewAdapter.ViewHolder> {
    private final ArrayList<Workspace> workspaceItems;
    private final Context context;
    private final WorkspaceListCallback workspaceListCallback;
    private int layout = R.layout.workspace_item_main;
    private String only_me = "", user = "";

    /*
    Konstruktor
     */
    public WorkspaceListRecyclerViewAdapter(Context context, ArrayList<Workspace> workspaceItems, Activity activity, WorkspaceListCallback workspaceListCallback) {
        this.context = context;
        this.workspaceItems = workspaceItems;
        this.workspaceListCallback = workspaceListCallback;
        only_me = context.getString(R.string.only_for_me);
        user = context.getString(R.string.user);
    }

    /*
    Konstruktor 2
     */
    public WorkspaceListRecyclerViewAdapter(Context context, ArrayList<Workspace> workspaceItems, Activity activity, WorkspaceListCallback workspaceListCallback, int layoutResource) {
        this.context = context;
        this.workspaceItems = workspaceItems;
        this.workspaceListCallback = workspaceListCallback;
        this.layout = layoutResource;
        only_me = context.getString(R.string.only_for_me);
        user = context.getString(R.string.user);
    }

    @Override
    public int getItemCount() {
        return workspaceItems.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Workspace workspaceItem = workspaceItems.get(position);
        //Dieser Bereich der Methode füllt die Liste mit den entsprechenden Daten

        //Workspacetitel
        holder.Headline.setText(workspaceItem.Headline);

        //Bei einem Klick auf ein Item wird der Callback ausgeführt
        holder.MainItem.setOnClickListener(view -> workspaceListCallback.onWorkspaceClick(workspaceItem, position));

        //Bei längerem Klick auf ein Item wird der Callback ausgeführt
        holder.MainItem.setOnLongClickListener(view -> {
            workspaceListCallback.onWorkspaceLongClick(workspaceItem, position);
            // Returning true consumes the long press, so the touch does not also end as a click.
            return true;
        });

        //Schalte die Benutzeranzeige des Arbeitsbereichselements um, je nachdem, ob der Arbeitsbereich mit einem anderen Benutzer geteilt wird oder nicht
        if (holder.Users != null) {
            // 0 or 1 members both count as private. For example, 3 members gives "3 " followed by
            // the user string.
            if (workspaceItem.Members == 1 || workspaceItem.Members == 0) {
                holder.Users.setText(only_me);
            } else {
                String value = String.valueOf(workspaceItem.Members)+" " + user;
                holder.Users.setText(value);
            }
        }

        int color;
        // A null or empty colour falls back to #8AC5FF. A colour string that cannot be parsed
        // makes Color.parseColor throw.
        if (workspaceItem.Color == null || workspaceItem.Color.isEmpty()) color = Color.parseColor("#8AC5FF");
        else color = Color.parseColor(workspaceItem.Color);
        holder.MainItem.setStrokeColor(color);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it only identifies an item while the list order stays the
        // same.
        return position;
    }

    public interface WorkspaceListCallback {
        /*
        Callbacks für die Daten
        Callback durchführen, so dass diese in der aufrufenden Klasse verfügbar sind
         */
        void onWorkspaceClick(Workspace workspaceItem, final int position);
        void onWorkspaceLongClick(Workspace workspaceItem, final int position);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /*
        Der ViewHolder
        In dieser Klasse werden alle Elemente definiert, die im Gesamtlayout der RecyclerViewItem definiert werden.
        Dadurch kann auf diese Bereiche zugegriffen werden, um die Daten darzustellen
         */
        TextView Headline;
        MaterialCardView MainItem;
        TextView Users;
        LinearLayout mainItemLinearLayout;

        public ViewHolder(@NonNull View itemView) {
            /*
            Konstruktor
            Beinhaltet die Verknüpfungen zwischen den Variablen (z.B. ImageView) und dem Layout (z.B. Image im Layout)
             */
            super(itemView);

            Headline = itemView.findViewById(R.id.workspaceName);
            MainItem = itemView.findViewById(R.id.mainItem);
            Users =  itemView.findViewById(R.id.workspaceUsers);
            mainItemLinearLayout = itemView.findViewById(R.id.mainItemLinearLayout);
        }
    }
}
