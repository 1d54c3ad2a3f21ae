/*
 * Robolectric tests of the workspace list screen, run against the test server's store. Each test
 * logs a user in, seeds workspaces through server.store, launches the activity, then checks the
 * RecyclerView's item count or what reached the store. shown reads the count from the list's
 * adapter, and longPress drives a touch gesture through the paused main looper. onboard walks a
 * new user through the onboarding screen that the list screen starts, answer by answer, then hands
 * that screen's result back to the list screen. One test holds SynchronizedService.mutex so that
 * the launcher is finished before its sync can go on.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.services.SynchronizedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceActivityTest extends Host {

    /**
     * Returns the adapter's item count, or -1 while the list has no adapter yet, so a condition
     * such as shown(activity) == 2 stays false until the first sync has filled the list.
     */
    static int shown(WorkspaceActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listViewWorkspaces);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    public static void longPress(View view) {
        // The same down time goes into both events, so the view treats the press and the release
        // as one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper past the long-press timeout, plus 100 ms of margin, runs the
        // view's posted long-press check before the release arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Draining the looper runs whatever the release posted, so any activity start it caused
        // would show up in the shadow before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstSyncShowsTheUsersWorkspaces() {
        String token = logIn("ann@example.org");
        server.store.AddWorkspace(token, "Home");
        server.store.AddWorkspace(token, "Office");

        WorkspaceActivity activity = launch();
        // Both seeded workspaces must be listed once the first sync has run; until then shown
        // returns -1 and the wait goes on.
        await(() -> shown(activity) == 2);
    }

    @Test
    public void longPressedWorkspaceDoesNotOpen() {
        String token = logIn("ann@example.org");
        server.store.AddWorkspace(token, "Home");
        WorkspaceActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.listViewWorkspaces);
        // The view holder only exists after the synced data has been bound, so the long press must
        // wait for it.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);

        longPress(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainItem));
        // getNextStartedActivity gives null when no activity was started, so the long press must
        // not have opened the workspace.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A new user goes through the onboarding pages with these answers, the last page's picture picked. */
    void onboard(String token, String... answers) throws Exception {
        // For a new user the launched list screen must start the onboarding screen for a result;
        // that intent is then built into its own activity below.
        WorkspaceActivity activity = launch();
        Intent onboarding = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        // setup takes the onboarding activity through create, start and resume, so the pager and
        // its pages exist before any answer is typed.
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup();
        OnboardingActivity steps = controller.get();
        ViewPager pager = steps.findViewById(R.id.onboardingPager);
        // Each answer fills whatever page the pager shows at that moment. Pages 0 to 2 are text
        // pages, found by their tag, and any later page is the picture page, where the answer's
        // text is not used.
        for (String answer : answers) {
            // Idling first lets the pager settle on the page that the previous Next moved to.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            int page = pager.getCurrentItem();
            if (page < 3) ((EditText) pager.findViewWithTag(page).findViewById(R.id.editText)).setText(answer);
            else {
                // the first tap asks for the permission, the next one opens the picker
                pager.findViewWithTag(page).findViewById(R.id.profileImage).performClick();
                allow(steps);
                pager.findViewWithTag(page).findViewById(R.id.profileImage).performClick();
                // The second click must ask for a document with ACTION_OPEN_DOCUMENT; the test
                // answers it with a PNG file written into the app's files directory.
                Intent picker = shadowOf(steps).getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
                File picture = new File(context.getFilesDir(), "me.png");
                Files.write(picture.toPath(), TaskActivityTest.PNG);
                shadowOf(steps).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            }
            steps.findViewById(R.id.buttonNext).performClick();
            // A blank answer on page 0 or 1 must keep the pager where it is. Trace for "  ",
            // "Family", "Groceries", " Buy milk ", "": the blank stays on page 0, "Family" fills
            // page 0, "Groceries" fills page 1, " Buy milk " fills page 2 and "" lands on the
            // picture page.
            if (answer.trim().isEmpty() && page < 2) assertEquals(page, pager.getCurrentItem());
        }
        // After Next on the picture page the screen must be finishing with RESULT_OK.
        assertTrue(steps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(steps).getResultCode());
        // the host destroys the finished screen
        controller.pause().stop().destroy();
        // The picked file's path becomes the stored profile picture.
        assertTrue(new UserProfile().Get(context).Picture.endsWith("me.png"));

        // The workspace and the project named by the answers must reach the store before their
        // headlines are read; awaitUploaded runs between the two steps.
        await(() -> server.store.Projects(token).size() == 1);
        awaitUploaded();
        assertEquals("Family", server.store.Workspaces(token).get(0).Headline);
        assertEquals("Groceries", server.store.Projects(token).get(0).Headline);

        // Handing RESULT_OK back to the list screen must open the projects screen and leave
        // exactly the one new workspace in the list.
        shadowOf(activity).receiveResult(onboarding, Activity.RESULT_OK, null);
        assertEquals(ProjectsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, shown(activity));
    }

    @Test
    public void failedSyncOfALauncherClosedMeanwhileShowsNoDialog() throws InterruptedException {
        logIn("ann@example.org");
        // Points the app at a port where nothing answers, so the sync that the launcher starts
        // fails.
        System.setProperty("veldenix.server", "http://localhost:1");
        // the sync waits until the launcher is closed
        SynchronizedService.mutex.lock();
        // setup creates and resumes the launcher, which is then finished at once, while the sync
        // is still held on the mutex; its failure therefore arrives after the screen is gone.
        Robolectric.buildActivity(WorkspaceActivity.class).setup().get().finish();
        SynchronizedService.mutex.unlock();
        // The sleep gives the sync thread time to take the mutex, so the wait below sees it
        // released after the sync, not before the sync has started.
        Thread.sleep(500);
        await(() -> !SynchronizedService.mutex.isLocked());
        // The latest dialog is still the progress dialog, so no error dialog was raised for the
        // finished launcher.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void newUserIsOnboardedAndTheFirstWorkspaceProjectAndTaskReachTheServer() throws Exception {
        String token = logIn("new@example.org");
        // The leading blank answer checks that page 0 refuses an empty name, and the final empty
        // answer falls on the picture page.
        onboard(token, "  ", "Family", "Groceries", " Buy milk ", "");
        assertEquals(1, server.store.Tasks(token).size());
        // The task text arrives trimmed and belongs to the project made during onboarding.
        assertEquals("Buy milk", server.store.Tasks(token).get(0).Headline);
        assertEquals(server.store.Projects(token).get(0).ID, server.store.Tasks(token).get(0).ProjectID);
    }

    @Test
    public void blankThirdOnboardingPageAddsNoTask() throws Exception {
        String token = logIn("new@example.org");
        // Here the blank answer falls on page 2, which Next leaves without the stay-on-page check,
        // and no task is created.
        onboard(token, "Family", "Groceries", "  ", "");
        assertTrue(server.store.Tasks(token).isEmpty());
    }

    @Test
    public void addedWorkspaceIsListedAndUploadedButABlankNameIsNot() {
        String token = logIn("ann@example.org");
        server.store.AddWorkspace(token, "Home");
        WorkspaceActivity activity = launch();
        await(() -> shown(activity) == 1);

        // The floating button opens the dialog that the test then reads through ShadowDialog.
        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.workspaceName);
        // A name of spaces only leaves the count at 1, and the same dialog is then reused for a
        // second try.
        name.setText("   ");
        dialog.findViewById(R.id.saveWorkspace).performClick();
        assertEquals(1, shown(activity));

        name.setText("Club");
        ((ImageButton) dialog.findViewById(R.id.saveWorkspace)).performClick();
        // The valid name is listed at once; its upload is awaited separately.
        assertEquals(2, shown(activity));
        await(() -> server.store.Workspaces(token).size() == 2);
        // The new workspace comes second in the store's list, after the seeded one.
        assertEquals("Club", server.store.Workspaces(token).get(1).Headline);
    }

    @Test
    public void workspaceSharedOnTheServerByAnotherMemberReachesTheList() {
        String token = logIn("ann@example.org");
        server.store.AddWorkspace(token, "Home");
        WorkspaceActivity activity = launch();
        await(() -> shown(activity) == 1);

        String bob = server.store.CreateUser("bob@example.org", "secret", "Bob");
        int shared = server.store.AddWorkspace(bob, "Team");
        server.store.AddMember(bob, shared, token);
        // Calls the screen's incremental download directly, so the workspace that the other member
        // shared is fetched now.
        activity.initBackgroundServiceIncrementGet();
        await(() -> shown(activity) == 2);
        // Both workspaces must be in the local database too, not only in the list.
        assertEquals(2, new Workspace().Get(context).size());
    }

    @Test
    public void changeMadeOfflineIsUploadedWhenTheNetworkReturns() {
        String token = logIn("ann@example.org");
        server.store.AddWorkspace(token, "Home");
        WorkspaceActivity activity = launch();
        await(() -> shown(activity) == 1);
        // The first upload must finish before going offline, so that a count of 1 in the store is
        // a fixed baseline.
        awaitUploaded();

        online(false);
        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.workspaceName)).setText("Club");
        dialog.findViewById(R.id.saveWorkspace).performClick();
        await(() -> true);
        // While offline, the new workspace stays local.
        assertEquals(1, server.store.Workspaces(token).size());

        online(true);
        // The connectivity broadcast is what makes the queued change go out once the network is
        // back.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.store.Workspaces(token).size() == 2);
    }
}
