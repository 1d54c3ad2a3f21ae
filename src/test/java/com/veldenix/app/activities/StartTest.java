/*
 * With no stored session, the launcher WorkspaceActivity starts IntroActivity. That screen's pager
 * has four pages, and its two buttons open the sign-up and log-in screens. This class does not
 * extend Host, so no server or account is set up.
 */
package com.veldenix.app.activities;

import android.content.Intent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.veldenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loggedOutLauncherOpensIntroWithItsPagesAndButtons() {
        WorkspaceActivity launcher = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // Four is the number of pages in the intro pager's adapter, not the number currently laid
        // out.
        assertEquals(4, pager.getAdapter().getCount());
        ((Button) intro.findViewById(R.id.buttonSignup)).performClick();
        // getNextStartedActivity consumes the recorded intent. The log-in check after the second
        // click therefore sees only that click's launch.
        assertEquals(SignupActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        ((Button) intro.findViewById(R.id.buttonLogin)).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
