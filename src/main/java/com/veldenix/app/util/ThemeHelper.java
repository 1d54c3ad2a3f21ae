package com.veldenix.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldenix.app.R;

public class ThemeHelper {

    /**
     * Used for getting current theme.
     *
     * @param context Context of caller activity
     */
    public static int getTheme(Context context) {
        return Functions.getTheme(context);
    }

    /**
     * Used for setting current theme.
     *
     * @param context Context of caller activity
     */
    public static void setTheme(Context context, int theme) {
        Functions.setTheme(context, theme);
    }

    /**
     * Used for changing current theme.
     *
     * @param activity activity where theme should be changed
     */
    public static void changeToTheme(Activity activity) {
        // Finishing and relaunching the same activity class rebuilds it, so a newly stored theme
        // takes effect. The new intent carries no extras from the current one.
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * Used for getting available theme array.
     *
     * @param context Context of caller activity
     */
    public static int[] getThemes(Context context) {
        // Premium users get eight themes and others get four. The first four entries match in both
        // lists, so an index picked from the short list stays valid in the long one.
        if (Functions.getPremiumUser(context))
        return new int[]{R.style.AppTheme_Blue, R.style.AppTheme_DarkerBlue, R.style.AppTheme, R.style.AppTheme_Pink, R.style.AppTheme_Purpil, R.style.AppTheme_BrightRed, R.style.AppTheme_DarkRed, R.style.AppTheme_Green};
        else
            return new int[]{R.style.AppTheme_Blue, R.style.AppTheme_DarkerBlue, R.style.AppTheme, R.style.AppTheme_Pink};

    }

    /**
     * Used for getting available drawables array.
     *
     * @param context Context of caller activity
     */
    public static int[] getDrawables(Context context) {
        // Keep this index for index with getThemes: drawable i is the swatch for theme i,
        // including the premium split.
        if (Functions.getPremiumUser(context))
        return new int[]{R.drawable.circle_theme_blue, R.drawable.circle_theme_darkerblue, R.drawable.circle_theme_dark, R.drawable.circle_theme_pink, R.drawable.circle_theme_purpil, R.drawable.circle_theme_brightred, R.drawable.circle_theme_darkred, R.drawable.circle_theme_green};
        else
            return new int[]{R.drawable.circle_theme_blue, R.drawable.circle_theme_darkerblue, R.drawable.circle_theme_dark, R.drawable.circle_theme_pink};
    }

    /**
     * Used for getting theme without actionbar.
     *
     * @param theme variable of current theme
     */
    public static int getNoActionBarTheme(int theme) {
        // Any theme not matched below, R.style.AppTheme among them, keeps this default.
        int noActionBarTheme = R.style.Theme_NoActionBar;

        if (theme == R.style.AppTheme_Blue) {
            noActionBarTheme = R.style.Theme_Blue_NoActionBar;
        } else if (theme == R.style.AppTheme_DarkerBlue) {
            noActionBarTheme = R.style.Theme_DarkerBlue_NoActionBar;
        } else if (theme == R.style.AppTheme_Green) {
            noActionBarTheme = R.style.Theme_Green_NoActionBar;
        } else if (theme == R.style.AppTheme_Pink) {
            noActionBarTheme = R.style.Theme_Pink_NoActionBar;
        } else if (theme == R.style.AppTheme_Purpil) {
            noActionBarTheme = R.style.Theme_Purpil_NoActionBar;
        } else if (theme == R.style.AppTheme_BrightRed) {
            noActionBarTheme = R.style.Theme_BrightRed_NoActionBar;
        } else if (theme == R.style.AppTheme_DarkRed) {
            noActionBarTheme = R.style.Theme_DarkRed_NoActionBar;
        }

        return noActionBarTheme;
    }

    /**
     * Used for getting theme without actionbar.
     *
     * @param theme variable of current theme
     */
    public static int getNoActionBarThemeWithAnimation(int theme) {
        // This mirrors getNoActionBarTheme with the ProjectActivity variants. A new theme must be
        // added to both mappings and to both arrays above.
        int noActionBarTheme = R.style.Theme_NoActionBar_ProjectActivity;

        if (theme == R.style.AppTheme_Blue) {
            noActionBarTheme = R.style.Theme_Blue_NoActionBar_ProjectActivity;
        } else if (theme == R.style.AppTheme_DarkerBlue) {
            noActionBarTheme = R.style.Theme_DarkerBlue_NoActionBar_ProjectActivity;
        } else if (theme == R.style.AppTheme_Green) {
            noActionBarTheme = R.style.Theme_Green_NoActionBar_ProjectActivity;
        } else if (theme == R.style.AppTheme_Pink) {
            noActionBarTheme = R.style.Theme_Pink_NoActionBar_ProjectActivity;
        } else if (theme == R.style.AppTheme_Purpil) {
            noActionBarTheme = R.style.Theme_Purpil_NoActionBar_ProjectActivity;
        } else if (theme == R.style.AppTheme_BrightRed) {
            noActionBarTheme = R.style.Theme_BrightRed_NoActionBar_ProjectActivity;
        } else if (theme == R.style.AppTheme_DarkRed) {
            noActionBarTheme = R.style.Theme_DarkRed_NoActionBar_ProjectActivity;
        }

        return noActionBarTheme;
    }
}
