/*
 * Feeds a RecyclerView of project cards inflated from project_item_grid. Binding tints the icon
 * with the theme accent, sets the headline and builds an HTML subheadline from the open and
 * critical task counts. Taps go through a listener set once in each ViewHolder, which looks up the
 * project by its current adapter position and hands it to the ProjectListCallback. Label strings
 * and the accent color are read once in the constructor.
 */
package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldenix.app.R;
import com.veldenix.app.classes.Project;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;

public class ProjectListRecylerViewAdapter extends RecyclerView.Adapter<ProjectListRecylerViewAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Project> projectItems;
    private Activity activity;
    private int ThemeColor;

    private String critical;
    private String todos;
    private String todo;

    @Override
    public void onBindViewHolder(ProjectListRecylerViewAdapter.ViewHolder holder, int position) {

        Project item = projectItems.get(position);

        holder.Icon.setColorFilter(ThemeColor);


        holder.Headline.setText(item.Headline);

        // With no open tasks the subheadline is cleared, which also removes text left over from a
        // recycled holder.
        if(item.CountTasksOpen > 0) {
            String TodoText = (item.CountTasksOpen == 1) ? todo : todos;
            String TodoTextInner = "";
            // Example: 3 open and 1 critical task give the count and the plural label, then a
            // comma and the critical count and label inside a font tag. Html.fromHtml turns that
            // tag into a colored span. With 0 critical tasks only the first part remains.
            TodoTextInner =  item.CountTasksOpen + " " + TodoText;

            if(item.CountTasksCritical > 0){
                TodoTextInner += ", <font color='#D40000'>" + item.CountTasksCritical + " " + critical + "</font>";
            }
            holder.Subheadline.setText(Html.fromHtml(TodoTextInner) , TextView.BufferType.SPANNABLE);
        }
        else {
            holder.Subheadline.setText("");
        }

        // Grid counters are only filled when the layout provides them
        if(holder.TextCritical != null) {
            holder.TextCritical.setText(String.valueOf(item.CountTasksCritical));
            holder.TextHigh.setText(String.valueOf(item.CountTasksHigh));
            holder.TextNormal.setText(String.valueOf(item.CountTasksNormal));
            holder.TextLow.setText(String.valueOf(item.CountTasksLow));

            holder.LayoutCritical.setVisibility(item.CountTasksCritical > 0 ? View.VISIBLE: View.GONE);
            holder.LayoutHigh.setVisibility(item.CountTasksHigh > 0 ? View.VISIBLE: View.GONE);
            holder.LayoutNormal.setVisibility(item.CountTasksNormal > 0 ? View.VISIBLE: View.GONE);
            holder.LayoutLow.setVisibility(item.CountTasksLow > 0 ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Puts the fade_in animation on the holder's item view; setAnimation schedules it rather than
     * starting it at once.
     */
    public void animate(RecyclerView.ViewHolder holder) {
        Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        holder.itemView.setAnimation(animFadeIn);

    }


    @Override
    public int getItemCount() {
        return projectItems.size();
    }

    private ProjectListCallback projectListCallback;

    /**
     * activity is assigned before fetchPrimaryColor because the accent is resolved from its theme.
     */
    public ProjectListRecylerViewAdapter (Context c, ArrayList<Project> items , Activity a, ProjectListCallback pListCallback ) {
        context = c;
        projectItems = items;
        activity = a;
        ThemeColor = fetchPrimaryColor();
        projectListCallback = pListCallback;

        todo = c.getString(R.string.task);
        todos = c.getString(R.string.tasks);
        critical = c.getString(R.string.priority_critical);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed with attachToRoot false, so the layout params come from the
        // RecyclerView while the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.project_item_grid, viewGroup, false);
        return new ViewHolder(view);
    }


    /**
     * Inner rather than static, so its click listener can reach the adapter's projectItems and
     * callback.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView Subheadline;
        ImageView Icon;

        TextView_RobotoSlab_Regular Headline;
        LinearLayout MainItem;

        LinearLayout LayoutCritical;
        LinearLayout LayoutHigh;
        LinearLayout LayoutNormal;
        LinearLayout LayoutLow;

        TextView TextCritical;
        TextView TextHigh;
        TextView TextNormal;
        TextView TextLow;

        public ViewHolder(View itemView) {
            super(itemView);
            Headline = itemView.findViewById(R.id.workspaceName);
            MainItem = itemView.findViewById(R.id.mainItem);
            Subheadline = itemView.findViewById(R.id.workspaceSubheadline);
            Icon = itemView.findViewById(R.id.icon);

            // Set once per holder, so the position is read at click time with getAdapterPosition
            // instead of being captured when binding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Functions.createLog();
                int pos = getAdapterPosition();
                Project projectItem = projectItems.get(pos);

                projectListCallback.onProjectClick(projectItem, pos);
                }
            });
        }
    }

    public static interface ProjectListCallback {
        void onProjectClick (Project item, int position);
    }

    /**
     * Resolves colorAccent from the activity theme, following references, and returns the data
     * field as a packed color int.
     */
    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;

        return color;
    }

    /**
     * Scales the view from zero to full size around its center over 200 milliseconds and starts
     * the animation at once.
     */
    private void setScaleAnimation(View view) {
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        view.startAnimation(anim);
    }

}
