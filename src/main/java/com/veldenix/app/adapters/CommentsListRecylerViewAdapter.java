package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veldenix.app.R;
import com.veldenix.app.classes.Comment;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.User;
import com.veldenix.app.util.DateTimeUtil;
import com.veldenix.app.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter for a list of comments. The constructor fills each comment's display name and time text
 * up front, so binding only reads these fields.
 */
public class CommentsListRecylerViewAdapter extends RecyclerView.Adapter<CommentsListRecylerViewAdapter.ViewHolder> {
    private final List<Comment> commentItems;
    private final Context context;
    /*
    Konstruktor
     */
    public CommentsListRecylerViewAdapter(Context context, List<Comment> commentItems, Activity activity, List<User> users) {
        this.context = context;
        Comment comment;
        User user;

        // Changes the passed-in Comment objects in place and keeps the caller's list itself, so
        // changes to that list show up here.
        for (int i = 0; i <  commentItems.size(); i++) {
            // Linear search over all users for every comment. If no UserID matches, Name keeps
            // whatever value it had before.
            for (int y = 0; y < users.size(); y++) {
                user = users.get(y);

                if (user.UserID == commentItems.get(i).UserID) {
                    comment = commentItems.get(i);
                    comment.Name = user.Name;
                    // The first user with a matching UserID wins; later duplicates are ignored.
                    break;
                }
            }

            // Runs for every comment, whether or not a user matched, so Timespan is always set.
            comment = commentItems.get(i);
            // A new DateTimeUtil is created for each comment with the same date pattern, time
            // pattern and flag.
            comment.Timespan = new DateTimeUtil(context, "dd.MM.yyyy", "HH:mm", true).get(comment.Created);
        }
        this.commentItems = commentItems;
    }

    /**
     * Gives the same value as getItemCount.
     */
    public int getCount() {
        return this.commentItems.size();
    }

    /**
     * Sets the fade_in animation on the row view. It is not started here.
     */
    public void animate(RecyclerView.ViewHolder viewHolder) {
        final Animation animFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
        viewHolder.itemView.setAnimation(animFadeIn);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.comment_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Comment commentItem = commentItems.get(position);
        //Dieser Bereich der Methode füllt die Liste mit den entsprechenden Daten
        holder.Comment.setText(commentItem.Comment);
        Picasso.get().load(commentItem.Picture).into(holder.Picture);
        holder.Timestamp.setText(commentItem.Timespan);
        holder.Username.setText(commentItem.Name);
    }

    @Override
    public int getItemCount() {
        return commentItems.size();
    }

    private int fetchPrimaryColor(){
        /*
        Liefert den Wert eines leeren TypedValue
         */
        TypedValue typedValue = new TypedValue();
        return typedValue.data;
    }

    private void setScaleAnimation(View view) {
        /*
        Funktion um ein View kurz von 0 auf volle Größe zu skalieren
        */
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        view.startAnimation(anim);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /*
        Der ViewHolder
        In dieser Klasse werden alle Elemente definiert, die im Gesamtlayout der RecyclerViewItem definiert werden.
        Dadurch kann auf diese Bereiche zugegriffen werden, um die Daten darzustellen
         */
        CardView MainItem;
        TextView Comment;
        RoundedImageView Picture;
        TextView Username;
        TextView Timestamp;

        public ViewHolder(View view) {
            /*
            Konstruktor
            Beinhaltet die Verknüpfungen zwischen den Variablen (z.B. ImageView) und dem Layout (z.B. Image im Layout)
             */

            super(view);

            Comment = view.findViewById(R.id.comment);

            //Bild des Users, der kommentiert hat
            Picture = view.findViewById(R.id.picture);

            //Name des Users
            Username = view.findViewById(R.id.username);

            //Zeit / datum des Kommentars
            Timestamp = view.findViewById(R.id.timestamp);
        }
    }

    public interface CommentsListCallback {
        /*
        Callbacks für die Daten
        Callback durchführen, so dass diese in der aufrufenden Klasse verfügbar sind
         */
        void onCommentsLongClick(Project commentsItem, int position);
    }
}
