/*
 * Checks that the rating prompt appears at the fifth saved task and never again. Each of twelve
 * rounds records one more saved task and calls app_launched; because the shown dialogs accumulate,
 * a count that stays at 1 after each dismissal proves no second prompt.
 */
package com.veldenix.app.util;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void asksOnceForARatingAfterFiveSavedTasks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int saved = 1; saved <= 12; saved++) {
            Functions.setSavedTasks(activity);
            AppRater.app_launched(activity);
            assertEquals(saved < 5 ? 0 : 1, ShadowDialog.getShownDialogs().size());
            // closed without an answer, as the back key does
            if (saved >= 5) ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
