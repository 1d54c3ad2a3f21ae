package com.veldenix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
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
import com.veldenix.app.activities.UpgradeActivity;
import com.veldenix.app.classes.Theme;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.ThemeHelper;

import java.util.ArrayList;

/**
 * Adapter for the theme picker. The inflated layout decides which part of the theme array is
 * shown.
 */
public class ThemeListRecylerViewAdapter extends RecyclerView.Adapter<ThemeListRecylerViewAdapter.ViewHolder> {
    private final ArrayList<Theme> themeItems;
    private final Context context;
    private final Activity activity;
    private final ThemeListCallback themeListCallback;
    private final int activeTheme;
    private int template;

    /*
    Konstruktor
     */
    public ThemeListRecylerViewAdapter(Context context, Activity activity, int activeTheme, int userID, ThemeListCallback themeListCallback, int template) {
        this.context = context;
        // The array must hold at least 8 entries for the first template. Any entries beyond 8
        // appear only in the other template.
        int[] array = ThemeHelper.getThemes(context);
        ArrayList<Theme> items = new ArrayList<>();
        boolean premiumUser = Functions.getPremiumUser(context, userID);
        Theme theme;

        // The theme_item layout shows indices 0 to 7. Any other layout shows index 8 to the end.
        if (template == R.layout.theme_item) {
            for (int i = 0; i < 8; i++) {
                // For non-premium users, indices 4 to 7 are locked. For example, 0 to 3 are free
                // and 4 is pro-only.
                if (i > 3 && !premiumUser) theme = new Theme(i, array[i], true);
                else theme = new Theme(i, array[i], false);
                items.add(theme);
            }
        } else {
            for (int i = 8; i < array.length; i++) {
                // In the second range, indices 8 to 10 are free and 11 onwards are pro-only for
                // non-premium users.
                if (i > 10 && !premiumUser) theme = new Theme(i, array[i], true);
                else theme = new Theme(i, array[i], false);
                items.add(theme);
            }
        }

        this.themeItems = items;
        this.activity = activity;
        this.themeListCallback = themeListCallback;
        // This resolved value is compared with theme.Color during binding to place the check mark.
        this.activeTheme = Functions.getTheme(context, activeTheme);
        this.template = template;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(template, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public static int getDrawableIdFromFileName(Context context, String drawableFileName) {
        // Resource lookup by name. It returns 0 when no drawable with that name exists.
        return  context.getResources().getIdentifier(drawableFileName,  "drawable", context.getPackageName());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Theme theme = themeItems.get(position);
        //Dieser Bereich der Methode füllt die Liste mit den entsprechenden Daten

        //Icon löschen des Themes, bevor ein anderes aktiviert wird
        holder.checkIcon.setImageResource(0);

        //Wenn das ThemeItem übereinstimmt, mit der aktuellen, wird dies mit einem Haken gekennzeichnet
        if (theme.Color == activeTheme) holder.checkIcon.setImageResource(R.drawable.ic_check_white_36dp);

        //Passen wird den Hintergrund jedes Theme-Items an die aktuelle Farbe des Items an
        TypedArray array = fetchBackground(theme.Color);

        // TYPE_STRING means the windowBackground refers to a resource file, so it is loaded as a
        // drawable. Otherwise the value is read as a colour string for the card. Color.parseColor
        // throws on a string it cannot parse.
        if (array.getType(0) == TypedValue.TYPE_STRING) holder.imageView.setBackground(array.getDrawable(0));
        else {
            array.getColor(0, 0);
            String colorString = array.getString(0);
            int color = Color.parseColor(colorString);
            holder.imageButton.setCardBackgroundColor(color);
            holder.imageView.setBackground(null);
        }
        array.recycle();

        // Listeners and the pro label are set again on every bind because holders are reused for
        // other themes.
        if (theme.OnlyPro) {
            holder.pro.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(activity, UpgradeActivity.class);
                // Request code 1004 is how the calling activity recognises the result from
                // UpgradeActivity.
                activity.startActivityForResult(intent, 1004);
                activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            });
        } else {
            holder.pro.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> {
                themeListCallback.onThemeClick(theme, position);
            });
        }
    }

    /**
     * Reads android:windowBackground from the style whose id is theme.Color, so Color holds a
     * style resource id.
     */
    private TypedArray fetchBackground(int id){
        int[] attr = new int[]{android.R.attr.windowBackground};
        return activity.obtainStyledAttributes(id, attr);
    }

    @Override
    public int getItemCount() {
        return themeItems.size();
    }

    public interface ThemeListCallback {
        /*
        Callbacks für die Daten
        Callback durchführen, so dass diese in der aufrufenden Klasse verfügbar sind
         */
        void onThemeClick(Theme theme, final int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /*
        Der ViewHolder
        In dieser Klasse werden alle Elemente definiert, die im Gesamtlayout der RecyclerViewItem definiert werden.
        Dadurch kann auf diese Bereiche zugegriffen werden, um die Daten darzustellen
         */
        CardView imageButton;
        ImageView checkIcon;
        ImageView imageView;
        TextView pro;

        public ViewHolder(View view) {
            /*
            Konstruktor
            Beinhaltet die Verknüpfungen zwischen den Variablen (z.B. ImageView) und dem Layout (z.B. Image im Layout)
             */
            super(view);

            //Karte, deren Hintergrundfarbe die Farbe des Themes zeigt
            imageButton = view.findViewById(R.id.imageButton);

            //Icon Check des Themes, wenn es aktiv ist
            checkIcon = view.findViewById(R.id.checkIcon);

            //Bild für den Hintergrund des Themes
            imageView = view.findViewById(R.id.imageView);

            //Hinweis, dass das Theme nur mit Pro verfügbar ist
            pro = view.findViewById(R.id.pro);
        }
    }
}
