package com.veldenix.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldenix.app.activities.WorkspaceActivity;
import com.veldenix.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does the host's part only. It starts the server stand-in, launches the
 * launcher activity under Robolectric, follows each screen that it opens and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        int port = Integer.getInteger("veldenix.port", 8080);
        System.setProperty("veldenix.server", "http://localhost:" + port);
        StubServer server = StubServer.start(port);
        try {
            Activity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
            for (int i = 0; i < 5 && activity != null; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                System.out.println("== " + activity.getClass().getSimpleName());
                print(activity.getWindow().getDecorView(), "  ");
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = next == null ? null : (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    static void print(View view, String indent) {
        // Only what lies on the screen: a pager's neighbouring pages are laid out beside it.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
