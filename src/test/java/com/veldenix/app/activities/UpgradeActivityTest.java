/*
 * Robolectric tests of the upgrade screen that opens when a free user reaches a limit: tapping the
 * launcher's add button with two workspaces, or attaching a file to a task that already holds
 * three. seed builds that state and fills the shared token and home fields. upgrade checks that
 * the limit started UpgradeActivity for a result with request code 1004, then builds it, so it
 * must follow the click that hit the limit. The tests cover the page texts without prices, a
 * purchase with no billing store, the task file limit, and a user the server reports as paid
 * passing both limits.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;

import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.util.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest extends Host {

    /**
     * Set by seed, which each test calls first.
     */
    String token;
    int home;

    /** Ann with two workspaces (the free limit); Home holds list Garden with a task that has three files. */
    void seed() {
        token = logIn("ann@example.org");
        home = server.store.AddWorkspace(token, "Home");
        server.store.AddWorkspace(token, "Office");
        int task = server.store.AddTask(token, server.store.AddProject(token, home, "Garden"), "Mow the lawn");
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"})
            server.store.Upload(token, task, name, name.getBytes(StandardCharsets.UTF_8));
    }

    /** The screen a limit opened: UpgradeActivity for result 1004. */
    static UpgradeActivity upgrade(Activity from) {
        // Consumes the next activity started for a result, so a later call looks at the next one.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(UpgradeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1004, started.requestCode);
        return Robolectric.buildActivity(UpgradeActivity.class, started.intent).setup().get();
    }

    @Test
    public void freeUserAtTheWorkspaceLimitSeesTheSubscriptionsWithoutPrices() {
        seed();
        WorkspaceActivity launcher = launch();
        launcher.findViewById(R.id.fab).performClick();
        UpgradeActivity screen = upgrade(launcher);
        assertEquals("Upgrade", screen.getSupportActionBar().getTitle());
        ViewPager pager = screen.findViewById(R.id.upgradePager);
        // Four pages, checked in pager order against their title and teaser strings.
        assertEquals(4, pager.getAdapter().getCount());
        int[][] pages = {{R.string.upgrade_solo, R.string.upgrade_solo_teaser}, {R.string.upgrade_team_2, R.string.upgrade_team_2_teaser},
                {R.string.upgrade_team_5, R.string.upgrade_team_5_teaser}, {R.string.upgrade_team_15, R.string.upgrade_team_15_teaser}};
        for (int i = 0; i < pages.length; i++) {
            // Switches page without animation.
            pager.setCurrentItem(i, false);
            await(() -> true);
            // the store answered no prices, so the teaser ends each page
            assertTrue(text(pager).contains(screen.getString(pages[i][0]) + "|" + screen.getString(pages[i][1]) + "|"));
        }
    }

    @Test
    public void buyingWithoutAStoreLeavesTheUserFreeAndTheLimitInForce() {
        seed();
        WorkspaceActivity launcher = launch();
        launcher.findViewById(R.id.fab).performClick();
        UpgradeActivity screen = upgrade(launcher);
        ((ViewPager) screen.findViewById(R.id.upgradePager)).setCurrentItem(2, false);
        // Clears earlier starts so the null check below sees only what the buy tap started.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.buttonBuy).performClick();
        await(() -> true);

        // no billing flow starts, nothing is reported, the screen stays
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertFalse(Functions.getPremiumUser(context));
        assertTrue(server.store.Upgrades().isEmpty());
        // The add button still leads to the upgrade screen, so the limit is still in force.
        launcher.findViewById(R.id.fab).performClick();
        upgrade(launcher);
    }

    @Test
    public void freeUserAtTheFileLimitOfATaskSeesTheUpgradeScreen() {
        seed();
        TaskActivity task = openTask(launch());
        shadowOf(task).clickMenuItem(R.id.menu_attach_file);
        UpgradeActivity screen = upgrade(task);
        assertEquals(4, ((ViewPager) screen.findViewById(R.id.upgradePager)).getAdapter().getCount());
    }

    @Test
    public void userTheServerCallsPaidPassesBothLimits() {
        seed();
        // test code only: the stand-in itself never makes anyone paid
        server.store.User(token).UserType = 1;
        WorkspaceActivity launcher = launch();
        assertTrue(Functions.getPremiumUser(context));

        launcher.findViewById(R.id.fab).performClick();
        // No upgrade screen starts; the new-workspace dialog opens instead and is dismissed before
        // the next check.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.workspaceName));
        ShadowDialog.getLatestDialog().dismiss();

        TaskActivity task = openTask(launcher);
        shadowOf(task).clickMenuItem(R.id.menu_attach_file);
        // Attaching opens the file chooser even though the task already has three files.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(task).getNextStartedActivityForResult().intent.getAction());
    }
}
