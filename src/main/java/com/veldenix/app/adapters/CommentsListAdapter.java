/*
 * Backs a ListView of comments. The constructor goes through the comments once. For each one it
 * copies the display name from the first workspace user with the same UserID, and fills Timespan
 * from Created through DateTimeUtil, so getView only reads prepared fields. getView reuses rows
 * through a ViewHolder kept in the row tag and loads each author picture with Picasso.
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
import com.veldenix.app.classes.Comment;
import com.veldenix.app.classes.User;
import com.veldenix.app.util.DateTimeUtil;
import com.veldenix.app.util.RoundedImageView;
import com.veldenix.app.util.TextView_Hind;
import com.veldenix.app.util.TextView_Medium;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommentsListAdapter extends BaseAdapter {

  /**
   * Holds the child views found once per inflated row, so rebinding a recycled row skips
   * findViewById.
   */
  public static class ViewHolder {
      RelativeLayout MainItem;
      TextView_Hind Comment;
      TextView_Medium Username;
      RoundedImageView Picture;
      TextView_Hind Timestamp;
  }

  private Context context;
  private List<Comment> commentItems;
  private List<User> workspaceUser;
  private Activity activity;

  /**
   * Changes the passed comment objects in place, so the caller's list sees the filled Name and
   * Timespan. The work grows with comments times users. A comment with no matching user keeps
   * whatever Name it already had.
   */
  public CommentsListAdapter(Context context, List<Comment> commentItems, Activity activity, List<User> workspaceUser) {
    this.context = context;
    this.commentItems = commentItems;
    this.activity = activity;
    this.workspaceUser = workspaceUser;
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    for(int i=0; i < commentItems.size(); i++) {
      for(int u=0; u < workspaceUser.size(); u++) {
        // The first matching user wins, and the break skips any later user with the same UserID.
        if(workspaceUser.get(u).UserID == (commentItems.get(i).UserID)){
          commentItems.get(i).Name = workspaceUser.get(u).Name;
          break;
        }
      }
      // Convert Timespan
      commentItems.get(i).Timespan = new DateTimeUtil(context, "dd.MM.yyyy", "HH:mm", true).get(commentItems.get(i).Created);
    }
  }

  @Override
  public int getCount() {
    return commentItems.size();
  }

  @Override
  public Object getItem(int position) {
    return commentItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids shift whenever the list changes.
    return position;
  }

  @Override
  public View getView(final int position, View row, ViewGroup parent) {
    // get current comment item
    final Comment item = commentItems.get(position);

    ViewHolder viewHolder = null;

    // A null row means the list has no view to recycle, so a new one is inflated and its holder
    // stored as the tag. Otherwise the tag already holds the holder from that first inflation.
    if (row == null) {
      LayoutInflater inflater = (LayoutInflater)
          context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      // Inflate comment list entry xml
      row = inflater.inflate(R.layout.comment_item, null);
      viewHolder = new ViewHolder();
      viewHolder.Comment = row.findViewById(R.id.comment);
      viewHolder.Picture = row.findViewById(R.id.picture);
      viewHolder.Username = row.findViewById(R.id.username);
      viewHolder.Timestamp = row.findViewById(R.id.timestamp);
      row.setTag(viewHolder);
    }
    else {
      viewHolder = (ViewHolder)row.getTag();
    }

    viewHolder.Comment.setText(item.Comment);
    // Picasso loads the image asynchronously. When a recycled row is rebound, the new request into
    // the same view replaces the earlier one.
    Picasso.with(context).load(item.Picture).into(viewHolder.Picture);
    viewHolder.Timestamp.setText(item.Timespan);
    viewHolder.Username.setText(item.Name);

    return row;
  }

}
