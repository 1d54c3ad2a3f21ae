/*
 * Shows one card per user in a RecyclerView, in one of two modes fixed at construction. With
 * manageUsers set, tapping a card reports onRemove to the callback and a badge shows whether the
 * user is an administrator. Without it, tapping reports onClick and no badge appears. The theme's
 * accent colour is read once in the constructor and tinted onto every check icon during bind, and
 * profile pictures load through Picasso with a bundled placeholder as fallback.
 */
package com.veldenix.app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veldenix.app.R;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserListRecyclerViewAdapter extends RecyclerView.Adapter<UserListRecyclerViewAdapter.ViewHolder> {
    private final List<User> userItems;
    private final Context context;
    private final Activity activity;
    private final int selectedUserID;
    /**
     * Resolved once at construction from the activity theme, so a theme change after that is not
     * reflected in existing rows.
     */
    private final int color;
    private final boolean manageUsers;
    /**
     * The callback type is the interface nested in UserListAdapter, so callers pass an
     * implementation of that one rather than of the interface declared below.
     */
    private final UserListAdapter.UserListCallback callback;
    private String textUser = "";
    private String textAdministrator = "";
    /**
     * Default row layout, which the second constructor replaces. Any layout used here must contain
     * every id the ViewHolder looks up, because a missing id leaves that field null and
     * onBindViewHolder then throws on it.
     */
    private int layout = R.layout.user_item;
    /*
    Konstruktor
     */
    public UserListRecyclerViewAdapter(Context context, List<User> userItems, Activity activity, int selectedUserID, boolean manageUsers, UserListAdapter.UserListCallback callback, Workspace workspace) {
        this.context = context;
        this.userItems = userItems;
        this.activity = activity;
        this.selectedUserID = selectedUserID;
        // Must run after activity is assigned above, because fetchPrimaryColor reads the
        // activity's theme.
        color = fetchPrimaryColor();
        this.manageUsers = manageUsers;
        textUser = context.getString(R.string.user_type_normal);
        textAdministrator = context.getString(R.string.user_type_administrator);
        this.callback = callback;
    }

    /**
     * Same as the first constructor, except that rows inflate layoutResource instead of user_item.
     */
    public UserListRecyclerViewAdapter(Context context, List<User> userItems, Activity activity, int selectedUserID, boolean manageUsers, UserListAdapter.UserListCallback callback, Workspace workspace, int layoutResource) {
        this.context = context;
        this.userItems = userItems;
        this.activity = activity;
        this.selectedUserID = selectedUserID;
        // As in the first constructor, activity has to be set before this call.
        color = fetchPrimaryColor();
        this.manageUsers = manageUsers;
        textUser = context.getString(R.string.user_type_normal);
        textAdministrator = context.getString(R.string.user_type_administrator);
        this.callback = callback;
        layout = layoutResource;
    }

    @Override
    public int getItemCount() {
        return userItems.size();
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
        final User userItem = userItems.get(position);
        //Dieser Bereich der Methode füllt die Liste mit den entsprechenden Daten
        if (manageUsers) {
            //Klick entfernt den User
            holder.MainItem.setOnClickListener(v -> callback.onRemove(userItem, position));
        } else {
            //Klick meldet den User an den Callback
            holder.MainItem.setOnLongClickListener(null);
            // Holders are recycled, so each bind replaces the listener; the item and position it
            // reports are the ones captured at this bind.
            holder.MainItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClick(userItem, position);
                }
            });
        }

        //Uncheck alle User
        holder.CheckIcon.setVisibility(View.GONE);

        //Farbe des Häkchens setzen
        holder.CheckIcon.setColorFilter(color);

        //Hier wird der Name des Users gesetzt
        holder.FullName.setText(userItem.Name);

        // A UserID of zero or below hides the badge in both modes; for example, UserID 0 with
        // manageUsers true still gets no badge.
        if (userItem.UserID <= 0) {
            //Ohne gültige UserID wird kein Benutzertyp angezeigt
            holder.UserType.setVisibility(View.GONE);
        } else if (manageUsers) {
            //Benutzertyp (Administrator oder normaler User) anzeigen
            holder.UserType.setVisibility(View.VISIBLE);
            // Author true shows the administrator label on #cbedf2; otherwise the normal-user
            // label on #f2f2f2.
            if (userItem.Author) {
                holder.UserType.setCardBackgroundColor(Color.parseColor("#cbedf2"));
                holder.TextviewUserType.setText(R.string.user_type_administrator);
            } else {
                holder.UserType.setCardBackgroundColor(Color.parseColor("#f2f2f2"));
                holder.TextviewUserType.setText(R.string.user_type_normal);
            }
        } else {
            // Hidden explicitly because a recycled holder may still show the badge from an earlier
            // row.
            holder.UserType.setVisibility(View.GONE);
        }

        // A null picture and any path containing "/_Global/" both fall back to the bundled
        // user_image; every other path is loaded as given.
        if (userItem.ProfilePicture == null) {
            Picasso.get().load(R.drawable.user_image).into(holder.UserImage);
        } else {
            if (!userItem.ProfilePicture.contains("/_Global/")) Picasso.get().load(userItem.ProfilePicture).into(holder.UserImage);
            else Picasso.get().load(R.drawable.user_image).into(holder.UserImage);
        }
    }

    @SuppressLint("ResourceType")
    private int fetchPrimaryColor(){
        /*
        Funktion um die Akzentfarbe aus dem aktuellen Theme auszulesen
         */
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a reference to a colour is followed, so data holds the final
        // colour value rather than a resource id.
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, not the user, so a user moved to another row gets a different
        // id.
        return position;
    }

    public interface UserListCallback {
        /*
        Callbacks für die Daten
        Callback durchführen, so dass diese in der aufrufenden Klasse verfügbar sind
         */
        void onClick(User userItem, final int position);
        void onRemove(User userItem, final int position);
    }

    /**
     * Static, so it holds no reference to the adapter; each lookup runs once per inflated row
     * rather than on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /*
        Der ViewHolder
        In dieser Klasse werden alle Elemente definiert, die im Gesamtlayout der RecyclerViewItem definiert werden.
        Dadurch kann auf diese Bereiche zugegriffen werden, um die Daten darzustellen
         */
        TextView FullName;
        RoundedImageView UserImage;
        ImageView CheckIcon;
        ImageView RemoveIcon;
        CardView UserType;
        CardView MainItem;
        TextView TextviewUserType;

        public ViewHolder(View view) {
            /*
            Konstruktor
            Beinhaltet die Verknüpfungen zwischen den Variablen (z.B. ImageView) und dem Layout (z.B. Image im Layout)
             */
            super(view);
            FullName = view.findViewById(R.id.userFullname);
            UserImage = view.findViewById(R.id.userImage);
            CheckIcon = view.findViewById(R.id.checkIcon);
            RemoveIcon = view.findViewById(R.id.removeIcon);
            UserType = view.findViewById(R.id.userType);
            MainItem = view.findViewById(R.id.mainItem);
            TextviewUserType = view.findViewById(R.id.textviewUserType);
        }
    }
}
