/*
 * Counts launches in the shared settings and, once launches and saved tasks both reach five, turns
 * the prompt off and shows a dialog whose positive button opens the app's store page.
 */
package com.veldenix.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.veldenix.app.R;

/**
 * Asks once for a rating in the store, after the app has been used a while. Called each time a
 * task is saved.
 */
public class AppRater {

    private final static int LAUNCHES_UNTIL_PROMPT = 5;
    private final static int SAVED_TASKS_UNTIL_PROMPT = 5;

    public static void app_launched(Activity activity) {
        // Once the prompt is off, launches are no longer counted either.
        if (!Functions.getShowApprater(activity))
            return;

        // The count is stored before the check, so the fifth call stores 5 and prompts if at least
        // five tasks were saved; with fewer, each later launch checks again.
        int launches = Functions.getAppLaunches(activity) + 1;
        Functions.setAppLaunches(activity, launches);

        // Asked once, whichever way the dialog is closed
        if (launches >= LAUNCHES_UNTIL_PROMPT && Functions.getSavedTasks(activity) >= SAVED_TASKS_UNTIL_PROMPT) {
            Functions.setShowApprater(activity, false);
            showRateDialog(activity);
        }
    }

    private static void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogLight))
                .setTitle("Rate this app")
                .setMessage("If you like the app, please take a moment to rate it. Thank you!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    Functions.setShowApprater(activity, false);
                    try {
                        // The store page is found by package name; when no app handles market
                        // links, the exception is swallowed and nothing opens.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) { }
                })
                .setNegativeButton("No, thanks", (dialog, which) -> Functions.setShowApprater(activity, false))
                .show();
    }
}
