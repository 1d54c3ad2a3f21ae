package com.veldenix.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.veldenix.app.R;
import com.veldenix.app.adapters.OnboardingAdapter;
import com.veldenix.app.classes.Notifications;
import com.veldenix.app.classes.Project;
import com.veldenix.app.classes.Task;
import com.veldenix.app.classes.User;
import com.veldenix.app.classes.UserProfile;
import com.veldenix.app.classes.Workspace;
import com.veldenix.app.fragments.OnboardingFragment;
import com.veldenix.app.util.CustomPager;
import com.veldenix.app.util.Functions;

/**
 * First run without any workspace. Page 0 names the first workspace, page 1 its first project,
 * page 2 may name its first task and page 3 picks a profile picture. The last page's button stores
 * them all and returns RESULT_OK.
 */
public class OnboardingActivity extends AppCompatActivity {

    Context context;
    Activity activity;

    CustomPager onboardingPager;
    OnboardingAdapter onboardingAdapter;
    Button buttonNext;

    UserProfile me;

    // Set only by the next button, so a page skipped by swiping counts as not filled in.
    String workspaceName;
    String projectName;
    String taskName;
    String profilePicture;

    // Holds the open instance for getInstance. onDestroy clears it again.
    public static OnboardingActivity onboardingActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_onboarding);

        this.activity = this;
        this.context = getApplicationContext();

        onboardingActivity = this;

        me = new UserProfile().Get(context);

        this.onboardingPager = findViewById(R.id.onboardingPager);
        this.onboardingAdapter = new OnboardingAdapter(getSupportFragmentManager(), context);
        this.onboardingPager.setAdapter(this.onboardingAdapter);

        this.onboardingPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe past a name that the next button has not accepted leads back to that
                // page.
                if (position > 0 && workspaceName == null) {
                    onboardingPager.setCurrentItem(0);
                    return;
                }
                if (position > 1 && projectName == null) {
                    onboardingPager.setCurrentItem(1);
                    return;
                }
                // Every page root carries its index as tag, so the pager takes that page's height.
                onboardingPager.measureCurrentView(onboardingPager.findViewWithTag(position));
            }
        });

        // Page 0 is never reported to onPageSelected. Its view exists after the first layout pass.
        this.onboardingPager.post(() -> onboardingPager.measureCurrentView(onboardingPager.findViewWithTag(0)));

        this.buttonNext = findViewById(R.id.buttonNext);

        this.buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = onboardingPager.getCurrentItem();
                OnboardingFragment fragment = onboardingAdapter.getCurrentFragment();

                // Pages 0 and 1 name the workspace and the project. A blank name, after
                // trimming, only marks the field red. The page stays.
                if (position < 2) {
                    String text = fragment.getEditText().getText().toString().trim();

                    if (text.length() == 0) {
                        fragment.getEditText().setBackgroundResource(R.drawable.border_bottom_red);
                        return;
                    }

                    if (position == 0) {
                        workspaceName = text;
                    } else {
                        projectName = text;
                    }
                } else if (position == 2) {
                    // The task is optional. A blank field adds none.
                    String text = fragment.getEditText().getText().toString().trim();
                    taskName = text.length() == 0 ? null : text;
                }

                if (position < onboardingAdapter.getCount() - 1) {
                    onboardingPager.setCurrentItem(position + 1);
                } else {
                    createWorkspace();
                }
            }
        });
    }

    /**
     * Stores the profile picture, then the workspace with its own member and notification rows as
     * WorkspaceActivity.workspaceDialog does, then the project inside it and the task, if one was
     * named. Every Commit but the member's queues a Protocol entry.
     */
    public void createWorkspace()
    {
        if (me == null) me = new UserProfile().Get(context);

        if (me == null) {
            Toast.makeText(context, "An error occurred - Please try to login again.", Toast.LENGTH_LONG).show();
            return;
        }

        // Without a picked picture the profile keeps the one it has.
        if (profilePicture != null) {
            me.Picture = profilePicture;
            me.Commit(context);
            Functions.setProfilePicture(context, profilePicture);
        }

        Workspace workspace = new Workspace();
        workspace.ID = 0;
        workspace.Headline = workspaceName;
        workspace.Author = true;
        workspace.OnlineID = 0;
        workspace.UserID = me.UserID;
        workspace.Commit(context);

        // workspace.ID is read after Commit, which writes the new row's ID back.
        User user = new User();
        user.Author = true;
        user.Name = me.Fullname;
        user.UserID = me.UserID;
        user.WorkspaceID = workspace.ID;
        user.ProfilePicture = me.Picture;
        user.Own = true;
        user.Commit(context);

        new Notifications().Delete(context, workspace.ID);
        Notifications notifications = new Notifications();
        notifications.ID = 0;
        notifications.Workspace = workspace.Headline;
        notifications.OnlineID = 0;
        notifications.WorkspaceID = workspace.ID;
        notifications.NotificationStatus = -1;
        notifications.Commit(context);

        Project project = new Project();
        project.ID = 0;
        project.WorkspaceID = workspace.ID;
        project.Headline = projectName;
        project.UserID = me.UserID;
        project.OnlineID = 0;
        project.Commit(context);

        if (taskName != null) {
            new Task().CommitQuickAdd(context, taskName, project.ID, project.WorkspaceID);
        }

        Functions.setLastWorkspace(context, workspace.ID);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the picture picker that the profile page starts through this activity. The
        // picture is shown on that page and stored with the rest on the last page.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            profilePicture = data.getData().toString();
            Picasso.with(context).load(data.getData()).resize(1024, 0).into(onboardingAdapter.getCurrentFragment().getUserProfilePicture());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        onboardingActivity = null;
    }

    public static OnboardingActivity getInstance() {
        return onboardingActivity;
    }
}
