/*
 * Drives the sign-up and log-in screens under Robolectric against the server that Host provides.
 * It checks that a successful sign-up or log-in stores an auth code that server.store maps back to
 * the right user and then moves on to the projects screen. It also checks that a refused attempt
 * shows an alert and leaves the auth code empty. The helpers signUp and logIn only fill the form
 * and tap its button, so each test awaits the stored auth code before it reads the next started
 * activity or the store.
 */
package com.veldenix.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.veldenix.app.Host;
import com.veldenix.app.R;
import com.veldenix.app.util.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Host {

    /**
     * Builds a new sign-up screen, fills all three fields and taps the button, then returns at
     * once without waiting for the server's answer.
     */
    SignupActivity signUp(String name, String email, String password) {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fullname)).setText(name);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.buttonSignup).performClick();
        return activity;
    }

    /**
     * Works like signUp but on the log-in form. It shadows nothing in Host: Host's logIn takes one
     * argument, while this one takes two.
     */
    LoginActivity logIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    @Test
    public void signUpReachesTheWorkspacesScreenThroughTheProjectsScreen() {
        SignupActivity activity = signUp("Ann", "ann@example.org", "secret");
        // The auth code changes from empty only after the server has answered, so waiting on it
        // orders the checks below after the request.
        await(() -> !Functions.getAuthCode(context).isEmpty());
        assertEquals("ann@example.org", server.store.User(Functions.getAuthCode(context)).EMail);
        Intent projects = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), projects.getComponent().getClassName());

        // This user has no workspace yet, so the projects screen goes straight on to
        // WorkspaceActivity, as the next line asserts.
        ProjectsActivity noWorkspaceYet = Robolectric.buildActivity(ProjectsActivity.class, projects).setup().get();
        assertEquals(WorkspaceActivity.class.getName(), shadowOf(noWorkspaceYet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpRefusesATakenAddressAndSendsNothingWithABlankField() {
        // Registers the address in the store directly, so the sign-up below collides with an
        // existing account.
        server.store.CreateUser("ann@example.org", "secret", "Ann");
        signUp("Ann", "ann@example.org", "other");
        assertEquals("This e-mail address is already registered.", shadowOf(alert()).getMessage().toString().trim());
        assertEquals("", Functions.getAuthCode(context));

        // An e-mail of a single space counts as blank here. No screen is started and no session is
        // stored.
        SignupActivity blank = signUp("Bob", " ", "secret");
        await(() -> true);
        assertNull(shadowOf(blank).getNextStartedActivity());
        // The e-mail field's hint colour is checked to see that the field is marked after the
        // refusal.
        assertEquals(0xFFFF0000, ((TextView) blank.findViewById(R.id.email)).getCurrentHintTextColor());
        assertEquals("", Functions.getAuthCode(context));
    }

    @Test
    public void logInWithTheRightPasswordOpensTheProjectsScreenAndAWrongOneShowsTheServersMessage() {
        String token = server.store.CreateUser("ann@example.org", "secret", "Ann");
        logIn("ann@example.org", "wrong");
        // The wrong password gets its alert text from the server's reply, not from a fixed string
        // on the screen.
        assertEquals("wrong e-mail or password", shadowOf(alert()).getMessage().toString().trim());
        assertEquals("", Functions.getAuthCode(context));

        LoginActivity activity = logIn("ann@example.org", "secret");
        await(() -> !Functions.getAuthCode(context).isEmpty());
        // User IDs are compared rather than tokens, because the log-in may return a different auth
        // code from the one CreateUser gave.
        assertEquals(server.store.User(token).ID, server.store.User(Functions.getAuthCode(context)).ID);
        assertEquals(ProjectsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedFirstSyncOffersLogOutWhichClearsTheSessionAndOpensLogIn() {
        // super selects Host's one-argument logIn, so the test begins with a stored session
        // instead of going through the form.
        super.logIn("ann@example.org");
        String server = System.getProperty("veldenix.server");
        // The old address is kept for later. Pointing the app at port 1 makes the first sync fail,
        // so an alert appears whose negative button logs out.
        System.setProperty("veldenix.server", "http://localhost:1");
        WorkspaceActivity activity = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> Functions.getAuthCode(context).isEmpty());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Restores the working address, so the logged-out user can log in again through the form.
        System.setProperty("veldenix.server", server);
        logIn("ann@example.org", "secret");
        await(() -> !Functions.getAuthCode(context).isEmpty());
    }
}
