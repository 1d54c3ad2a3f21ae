/*
 * Feeds Task objects into a RecyclerView as task_item_simple rows and reports row interactions to
 * a TaskListCallback supplied by the caller. Each Task carries its own Checked flag. The adapter
 * flips that flag on click or sets it on long click, counts the checked tasks across the list, and
 * hands that count to the callback; the row background follows the same flag. Drag moves and swipe
 * dismissals arrive through onItemMove and onItemDismiss, which edit the task list in place before
 * notifying the RecyclerView. The constructor sets a static typeface that every ViewHolder
 * constructor reads, so an adapter must exist before any holder is built.
 */
package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.veldenix.app.R;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.User;
import com.veldenix.app.util.RoundedImageView;
import com.veldenix.app.util.TextView_Hind;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TasksListRecylerViewAdapter extends RecyclerView.Adapter<TasksListRecylerViewAdapter.ViewHolder>  implements ItemTouchHelperAdapter {
    /**
     * Shared by all instances and replaced each time an adapter is constructed.
     */
    static Typeface typeface;
    List<Task> taskItems = Collections.emptyList();
    int lastPosition = -1;
    boolean animation = true;
    Context context;
    Activity activity;
    TasksListRecylerViewAdapter adapter;
    ArrayList<User> userArrayList;
    RecyclerView listView;
    TaskListCallback taskListCallback;
    int ThemeColor;
    LayoutInflater mInflater;
    View.OnClickListener onClickListener;

    /**
     * Built with the default locale, so day and month names follow the device language.
     */
    final SimpleDateFormat dateFormatView = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");
    String oClock = "";

    public TasksListRecylerViewAdapter(Context _context, List<Task> _taskItems, Activity _activity, RecyclerView _listView, boolean _animation, TaskListCallback _taskListCallback)
    {
        super();
        context = _context;
        taskItems = _taskItems;
        activity = _activity;
        ThemeColor = fetchPrimaryColor();
        adapter = this;
        listView = _listView;
        taskListCallback = _taskListCallback;
        animation = _animation;
        mInflater = LayoutInflater.from(context);

        // Stored in a static field so that ViewHolder, a static class, can apply it without a
        // reference to the adapter.
        typeface = Typeface.createFromAsset(_context.getAssets(), "SourceSansPro-Regular.ttf");

        oClock = context.getString(R.string.oClock);
    }

    public void onItemDismiss(int position) {
        taskItems.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Moves the item one step at a time by swapping neighbours, which shifts every item in between
     * by one place. For example, moving from 1 to 3 swaps (1,2) and then (2,3): the item lands at
     * 3, and the former items at 2 and 3 move to 1 and 2. Returning true tells the caller the move
     * was accepted.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(taskItems, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(taskItems, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void animate(RecyclerView.ViewHolder viewHolder)
    {
        Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        viewHolder.itemView.setAnimation(animFadeIn);
    }

    @Override
    public TasksListRecylerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent so the row gets the right layout params, but not attached,
        // because the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item_simple, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Scans the whole list on each call; the click handlers call it after changing a flag so they
     * can report the current total.
     */
    public int getCheckedItemCount() {
        int count = 0;
        for(int i=0; i<taskItems.size(); i++) {
            if(taskItems.get(i).Checked) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void onBindViewHolder(final TasksListRecylerViewAdapter.ViewHolder holder, final int position) {
        final Task taskItem = taskItems.get(position);

        holder.MainItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before the callback, so the count passed along already
                // includes this change. getAdapterPosition gives the holder's current position,
                // which can differ from the bound position after moves.
                taskItem.Checked = !taskItem.Checked;
                taskListCallback.onTaskClick(taskItem, holder.MainItem, holder.getAdapterPosition(), getCheckedItemCount());
            }
        });

        holder.MainItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long click only sets the flag and never clears it. Returning true consumes the
                // event, so no normal click follows.
                taskItem.Checked = true;
                taskListCallback.onTaskLongClick(taskItem, holder.MainItem, holder.getAdapterPosition(), getCheckedItemCount());

                return true;
            }
        });

        // Status 1 selects the reversed checker image and any other status shows the grey one;
        // both are tinted light gray.
        holder.Check.setImageResource((taskItem.Status == 1) ? R.drawable.ic_checker_reverse_36dp : R.drawable.ic_checker_grey_36dp);
        holder.Check.setColorFilter(ContextCompat.getColor(context, R.color.light_gray));

        holder.CheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskListCallback.onTaskCheckClick(taskItem, adapter, holder.Check, holder.MainItem, holder.getAdapterPosition(), getCheckedItemCount());
            }
        });

        holder.Headline.setText(taskItem.Headline);
        holder.Headline.setTextColor(taskItem.PriorityColor);
        holder.Headline.setPaintFlags(holder.Headline.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        // Hidden first so a recycled row never keeps the picture of a previous task; shown again
        // only when the assigned user ID is above zero.
        holder.UserImage.setVisibility(View.GONE);
        if(taskItem.AssignedUserID > 0) {
            holder.UserImage.setVisibility(View.VISIBLE);
            Picasso.with(context).load(taskItem.AssignedProfilePicture).into(holder.UserImage);
        }

        if(taskItem.Date != null) {
            // The text is the formatted date, a space and the oClock string; a null date clears
            // the text and hides the view.
            holder.Date.setText(dateFormatView.format(taskItem.Date) + " " + oClock);
            holder.Date.setVisibility(View.VISIBLE);
        }
        else {
            holder.Date.setText("");
            holder.Date.setVisibility(View.GONE);
        }

        if(taskItem.CountComments > 0) {
            holder.CommentImage.setVisibility(View.VISIBLE);
        }
        else {
            holder.CommentImage.setVisibility(View.GONE);
        }

        if(taskItem.CountAttachments > 0) {
            holder.AttachmentIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.AttachmentIcon.setVisibility(View.GONE);
        }

        // The background is set in both cases so a recycled row shows the checked state of its
        // current task.
        if(!taskItem.Checked) {
            holder.MainItem.setBackgroundResource(R.drawable.border_bottom_gray_background_white);
        }
        else {
            holder.MainItem.setBackgroundResource(R.drawable.border_bottom_gray_background_gray);
        }
    }

    @Override
    public int getItemCount() {
        return (taskItems == null) ? 0 : taskItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView Headline;
        TextView_Hind Date;
        TextView_Hind Project;
        RelativeLayout MainItem;
        ImageView Check;
        RelativeLayout CheckButton;
        RoundedImageView UserImage;
        ImageView CommentImage;
        ImageView AttachmentIcon;

        public ViewHolder(View v) {
            super(v);

            Headline = v.findViewById(R.id.taskName);
            Headline.setTypeface(typeface);

            Project = v.findViewById(R.id.project);
            MainItem = v.findViewById(R.id.mainItem);
            Check = v.findViewById(R.id.check);
            CheckButton = v.findViewById(R.id.checkButton);
            UserImage = v.findViewById(R.id.userImage);
            Date = v.findViewById(R.id.startdate);
            CommentImage = v.findViewById(R.id.commentImage);
            AttachmentIcon = v.findViewById(R.id.attachmentIcon);
        }
    }

    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public interface TaskListCallback {
        void onTaskClick(Task task, View view, int position, int countChecked);
        void onTaskLongClick(Task task, View view, int position, int countChecked);
        void onTaskCheckClick(Task task, TasksListRecylerViewAdapter adapter, ImageView check, RelativeLayout mainItem, int position, int countChecked);
    }
}
