/*
 * Binds User entries to user_item rows of a ListView. Each row shows the name, the profile picture
 * and a check icon for the selected user; when users are being managed it also shows a role label
 * and a remove icon. A tap on the remove icon goes to the caller's UserListCallback with the user
 * and the row position. The inner RemoveClickListener holds a separate removal flow. It looks at
 * whether the current profile owns the workspace and at the user's Author, Members and Own flags,
 * then shows either a confirming or an informing dialog. On confirmation it deletes the user,
 * drops it from the list and refreshes the rows.
 */
package com.veldenix.app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.veldenix.app.R;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.RoundedImageView;
import com.veldenix.app.util.TextView_Hind;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
    private Context context;
    private Activity activity;
    private boolean manageUsers = false;
    private Workspace workspace = null;
    private List<User> userItems;
    private UserListAdapter adapter;
    private ListView listView;
    private int color;
    private int selectedUserID;
    private View.OnClickListener removeListener;
    private UserListCallback callback;
    private String textUser = "";
    private String textAdministrator = "";

    /**
     * The accent color and both role labels are resolved once here, so getView does no resource
     * lookups for them. The color lookup depends on activity already being set.
     */
    public UserListAdapter(Context _context, List<User> _userItems, Activity _activity, ListView _listView, int _selectedUserID, boolean _manageUsers, UserListCallback _callback, Workspace _workspace)
    {
        super();
        context = _context;
        userItems = _userItems;
        activity = _activity;
        adapter = this;
        listView = _listView;
        selectedUserID = _selectedUserID;
        color = fetchPrimaryColor();
        manageUsers = _manageUsers;
        workspace = _workspace;
        textUser = context.getString(R.string.user_type_normal);
        textAdministrator = context.getString(R.string.user_type_administrator);
        callback = _callback;
    }

    public static class ViewHolder
    {
        TextView_Hind FullName;
        RoundedImageView UserImage;
        ImageView CheckIcon;
        ImageView RemoveIcon;
        TextView_Hind UserType;
    }

    @Override
    public int getCount()
    {
        return userItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return userItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the ID, so it changes when entries above it are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        final User userItem = userItems.get(position);

        if(convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.user_item, null);

            holder = new ViewHolder();

            holder.FullName = vi.findViewById(R.id.userFullname);
            holder.UserImage = vi.findViewById(R.id.userImage);
            holder.CheckIcon = vi.findViewById(R.id.checkIcon);
            holder.RemoveIcon = vi.findViewById(R.id.removeIcon);
            holder.UserType = vi.findViewById(R.id.userType);

            vi.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) vi.getTag();
        }

        holder.RemoveIcon.setVisibility(manageUsers ? View.VISIBLE : View.GONE);
        // The listener captures this bind's user and position; it is replaced on every call, so a
        // reused row never reports an earlier user.
        holder.RemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onRemove(userItem, position);
            }
        });

        holder.CheckIcon.setVisibility((userItem.UserID == selectedUserID) ? View.VISIBLE : View.GONE);
        holder.CheckIcon.setColorFilter(color);

        holder.FullName.setText(userItem.Name);

        // The role label is hidden for user IDs of zero or below and whenever users are not being
        // managed. Otherwise Author users get the administrator text on a blue border, and all
        // other users get the normal user text in dark gray.
        if(userItem.UserID <= 0) {
            holder.UserType.setVisibility(View.GONE);
        }
        else {
            if(!manageUsers) {
                holder.UserType.setVisibility(View.GONE);
            }
            else {
                holder.UserType.setVisibility(View.VISIBLE);

                if (userItem.Author) {
                    holder.UserType.setBackgroundResource(R.drawable.border_radius_blue);
                    holder.UserType.setTextColor(ContextCompat.getColor(context, R.color.blue));
                    holder.UserType.setText(textAdministrator);
                } else {
                    holder.UserType.setBackgroundResource(R.drawable.border_radius_normal);
                    holder.UserType.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                    holder.UserType.setText(textUser);
                }
            }
        }

        // A null picture path, or one containing "/_Global/", loads the bundled user_image
        // drawable; any other path goes to Picasso as it is. Setting an image in every case keeps
        // recycled rows from showing another user's picture.
        if(userItem.ProfilePicture == null) {
            Picasso.with(context).load(R.drawable.user_image).into(holder.UserImage);
        }
        else if(userItem.ProfilePicture.indexOf("/_Global/") == -1) {
            Picasso.with(context).load(userItem.ProfilePicture).into(holder.UserImage);
        }
        else {
            Picasso.with(context).load(R.drawable.user_image).into(holder.UserImage);
        }

        return vi;
    }

    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public interface UserListCallback {
        void onClick(User user, int ID);
        void onRemove(User user, int ID);
    }

    /**
     * Non-static, so it works on the outer adapter's list and calls notifyDataSetChanged on that
     * adapter after a removal.
     */
    public class RemoveClickListener implements View.OnClickListener {
        View View;
        Activity Activity;
        Context Context;
        User UserItem;
        int Position;

        public RemoveClickListener(Context _Context, Activity _Activity, View _View, int _Position, final User _UserItem) {
            View = _View;
            Activity = _Activity;
            Context = _Context;
            UserItem = _UserItem;
            Position = _Position;
        }

        @Override
        public void onClick(View view) {
            // Only the positive button deletes. It calls Delete on the user at the stored position
            // and removes that entry. If the list is then empty, it finishes the activity and
            // restarts it with its own intent; notifyDataSetChanged then redraws the rows.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        userItems.get(Position).Delete(context);

                        userItems.remove(Position);

                        if(userItems.size() == 0) {
                            activity.finish();
                            activity.startActivity(activity.getIntent());
                        }

                        notifyDataSetChanged();
                    }
                }
            };

            UserProfile profile = new UserProfile().Get(context);
            // When the current profile owns the workspace, a non-author with members gets a
            // confirm prompt naming the user, and an author without members gets a confirm prompt.
            // An author with members gets only an informing message. A non-author with Members 0
            // matches no branch, so no dialog appears.
            if (workspace.UserID == profile.UserID) {
                if (!UserItem.Author && UserItem.Members > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_remove_user_from_workspace, UserItem.Name)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                } else if (UserItem.Author && UserItem.Members == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_remove_from_workspace)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                } else if (UserItem.Author && UserItem.Members > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The single button is the negative one, so closing this dialog never reaches
                    // the delete branch.
                    builder.setMessage(context.getString(R.string.teaser_cant_remove_from_workspace))
                            .setNegativeButton(context.getString(R.string.okay), dialogClickListener).show();
                }
            } else {
                // For a workspace the current profile does not own, only an entry flagged Own gets
                // a confirm prompt; every other entry gets an informing message with a single Okay
                // button.
                if (UserItem.Own) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_remove_from_workspace)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_only_admin_can_remove_user_from_workspace))
                            .setNegativeButton(context.getString(R.string.okay), dialogClickListener).show();
                }
            }
        }
    }

}
