/*
 * Reads and writes app state in one private SharedPreferences file, each value under a fixed key;
 * values kept per workspace, project, organisation or widget use the key plus "_" and that id,
 * such as "TasksSort_12". Getters return a default when a key is absent, and setters use apply,
 * which updates the in-memory values at once and writes the file in the background. URL getters
 * append fixed paths to a base read from a system property, and the remaining methods are
 * stateless helpers for views, hashing, device ids and connectivity.
 */
package com.veldenix.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.veldenix.app.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers: server URLs, the settings kept in one SharedPreferences file, and small view and
 * device utilities.
 */
public class Functions {

    // Attachment limits for users who are not premium. maxFileSize is in KiB (10240 = 10 MB).
    public static int maxFileSize = 10240;
    /**
     * These limits are public and not final, so code that changes them changes them for the whole
     * process.
     */
    public static int maxFilesPerTask = 3;
    public static int maxWorkspaces = 2;

    /**
     * Every accessor uses this one file name and MODE_PRIVATE, so all settings share one store.
     */
    private static final String PREFERENCES = "VeldenixSettings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /*
    Server URLs. The base comes from the system property "veldenix.server", without a trailing slash.
     */
    public static String getBaseURL() {
        // The property is read on every call, so each URL getter follows a change at once; a base
        // ending in "/" would give paths such as "//api/login".
        return System.getProperty("veldenix.server", "http://localhost:8080");
    }

    public static String getAPIURL_Signup() {
        return getBaseURL() + "/api/signup";
    }

    public static String getAPIURL_Login() {
        return getBaseURL() + "/api/login";
    }

    public static String getAPIUrl_DownloadFullSynchronization() {
        return getBaseURL() + "/api/sync/full";
    }

    public static String getAPIUrl_DownloadSynchronization() {
        return getBaseURL() + "/api/sync/get";
    }

    public static String getAPIUrl_UploadSynchronization() {
        return getBaseURL() + "/api/sync/set";
    }

    public static String getAPIUrl_SendError() {
        return getBaseURL() + "/api/error";
    }

    public static String getAPIURL_SetFCMMessagingID() {
        return getBaseURL() + "/api/device/fcm";
    }

    public static String getAPIURL_SetGoogleCloudMessagingID() {
        return getBaseURL() + "/api/device/gcm";
    }

    public static String getAPIUrl_Upgrade() {
        return getBaseURL() + "/api/upgrade";
    }

    public static String getAPIUrl_Upgrade2() {
        return getBaseURL() + "/api/upgrade2";
    }

    /*
    Session. An empty auth code means logged out.
     */
    public static String getAuthCode(Context context) {
        return getPreferences(context).getString("AuthCode", "");
    }

    public static void setAuthCode(Context context, String authCode) {
        getPreferences(context).edit().putString("AuthCode", authCode).apply();
    }

    public static String getUsername(Context context) {
        return getPreferences(context).getString("Username", "");
    }

    public static void setUsername(Context context, String username) {
        getPreferences(context).edit().putString("Username", username).apply();
    }

    public static void setProfilePicture(Context context, String picture) {
        getPreferences(context).edit().putString("ProfilePicture", picture).apply();
    }

    /*
    Synchronization state
     */
    public static boolean getSynchronized(Context context) {
        // Defaults to false until setSynchronized stores true.
        return getPreferences(context).getBoolean("Synchronized", false);
    }

    public static void setSynchronized(Context context, boolean value) {
        // Only the flag is kept; the time of the last run is stored separately by
        // setLastSynchronized.
        getPreferences(context).edit().putBoolean("Synchronized", value).apply();
    }

    // Never null: without a stored date this is 1 January 1970.
    public static Date getLastSynchronized(Context context) {
        return new Date(getPreferences(context).getLong("LastSynchronized", 0));
    }

    // null clears the stored date.
    public static void setLastSynchronized(Context context, Date date) {
        if (date == null)
            getPreferences(context).edit().remove("LastSynchronized").apply();
        else
            getPreferences(context).edit().putLong("LastSynchronized", date.getTime()).apply();
    }

    public static int getLastSyncID(Context context) {
        // Gives 0 until a sync id is stored.
        return getPreferences(context).getInt("LastSyncID", 0);
    }

    public static void setLastSyncID(Context context, int id) {
        getPreferences(context).edit().putInt("LastSyncID", id).apply();
    }

    // "" starts a full synchronization; a hash joins a workspace by invitation.
    public static String getLastInvitationHash(Context context) {
        return getPreferences(context).getString("LastInvitationHash", "");
    }

    public static void setLastInvitationHash(Context context, String hash) {
        getPreferences(context).edit().putString("LastInvitationHash", hash).apply();
    }

    /*
    Last opened workspace and project (local ids, 0 = none)
     */
    public static int getLastWorkspace(Context context) {
        return getPreferences(context).getInt("LastWorkspace", 0);
    }

    public static void setLastWorkspace(Context context, int workspaceID) {
        getPreferences(context).edit().putInt("LastWorkspace", workspaceID).apply();
    }

    public static void setLastWorkspaceHeadline(Context context, String headline) {
        getPreferences(context).edit().putString("LastWorkspaceHeadline", headline).apply();
    }

    public static void setLastProject(Context context, int projectID) {
        getPreferences(context).edit().putInt("LastProject", projectID).apply();
    }

    public static void setLastProjectHeadline(Context context, String headline) {
        getPreferences(context).edit().putString("LastProjectHeadline", headline).apply();
    }

    public static void setLastProjectWorkspaceID(Context context, int workspaceID) {
        getPreferences(context).edit().putInt("LastProjectWorkspaceID", workspaceID).apply();
    }

    /*
    Premium. A user is free until the server (full synchronization) or the store sets the flag.
     */
    public static boolean getPremiumUser(Context context) {
        // Only the user's own flag; the overload below also counts an organisation's paid package.
        return getPreferences(context).getBoolean("PremiumUser", false);
    }

    // Premium for a workspace: the user's own flag, or a paid package with seats that Counts stored
    // for the workspace's organisation.
    public static boolean getPremiumUser(Context context, int orgID) {
        SharedPreferences preferences = getPreferences(context);
        String premiumPackage = preferences.getString("PremiumPackage_" + orgID, "basic");
        // For orgID 7 with PremiumPackage_7 "team" and Seats_7 set to 3, this is true even when
        // PremiumUser is false; "basic", "" or 0 seats leave the user flag to decide.
        return getPremiumUser(context) || (!premiumPackage.isEmpty() && !premiumPackage.equals("basic") && preferences.getInt("Seats_" + orgID, 0) > 0);
    }

    public static boolean getPremiumUserLocal(Context context) {
        // Reads the same PremiumUser key as the one-argument getPremiumUser, with no organisation
        // package involved.
        return getPreferences(context).getBoolean("PremiumUser", false);
    }

    public static void setPremiumUser(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("PremiumUser", value).apply();
    }

    public static void setPremiumPackage(Context context, String premiumPackage) {
        // Stored under "PremiumPackage" without an id, a key that getPremiumUser(context, orgID)
        // does not read; that method reads "PremiumPackage_" plus the id.
        getPreferences(context).edit().putString("PremiumPackage", premiumPackage).apply();
    }

    public static void setPremiumPackage(Context context, int orgID, String premiumPackage) {
        getPreferences(context).edit().putString("PremiumPackage_" + orgID, premiumPackage).apply();
    }

    public static void setSeats(Context context, int orgID, int seats) {
        getPreferences(context).edit().putInt("Seats_" + orgID, seats).apply();
    }

    public static void setSeatsUsers(Context context, int orgID, int users) {
        // getPremiumUser checks only Seats_ for the organisation, not this count of users.
        getPreferences(context).edit().putInt("SeatsUsers_" + orgID, users).apply();
    }

    public static boolean hasProSubscription(Context context) {
        // Kept under its own key, apart from PremiumUser and the organisation packages.
        return getPreferences(context).getBoolean("ProSubscription", false);
    }

    public static void setProSubscription(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("ProSubscription", value).apply();
    }

    public static boolean getRedeemUser(Context context) {
        return getPreferences(context).getBoolean("RedeemUser", false);
    }

    public static void setRedeemUser(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("RedeemUser", value).apply();
    }

    /*
    Settings
     */
    // A style resource id, R.style.AppTheme unless one was chosen.
    public static int getTheme(Context context) {
        return getPreferences(context).getInt("Theme", R.style.AppTheme);
    }

    // The theme of one workspace; without its own, the global one.
    public static int getTheme(Context context, int workspaceID) {
        return getPreferences(context).getInt("Theme_" + workspaceID, getTheme(context));
    }

    public static void setTheme(Context context, int theme) {
        // Workspaces without their own Theme_ key follow this value at once, since
        // getTheme(context, workspaceID) falls back to it on each read.
        getPreferences(context).edit().putInt("Theme", theme).apply();
    }

    // Sound and vibration of reminders
    public static boolean getAlarm(Context context) {
        // Defaults to true, so reminders sound and vibrate until turned off.
        return getPreferences(context).getBoolean("Alarm", true);
    }

    // Index into Snooze.GetSnoozes
    public static int getSnooze(Context context) {
        return getPreferences(context).getInt("Snooze", 0);
    }

    // Index into Sort.GetSorts, per project
    public static int getTasksSort(Context context, int projectID) {
        // The widget passes the local project.ID here, not the OnlineID it stores as widget state;
        // 0 means the first sort.
        return getPreferences(context).getInt("TasksSort_" + projectID, 0);
    }

    public static void setTasksSort(Context context, int projectID, int sort) {
        getPreferences(context).edit().putInt("TasksSort_" + projectID, sort).apply();
    }

    public static int getTasksPrevSort(Context context, int projectID) {
        // Kept under its own per-project key beside TasksSort_, and also defaults to 0.
        return getPreferences(context).getInt("TasksPrevSort_" + projectID, 0);
    }

    public static void setTasksPrevSort(Context context, int projectID, int sort) {
        getPreferences(context).edit().putInt("TasksPrevSort_" + projectID, sort).apply();
    }

    // Project OnlineID shown by a widget, 0 = none
    public static int getWidgetState(Context context, int widgetID) {
        return getPreferences(context).getInt("WidgetState_" + widgetID, 0);
    }

    public static void setWidgetState(Context context, int widgetID, int projectOnlineID) {
        // The widget's constructor writes this when it falls back to the first project, so later
        // refreshes read that project.
        getPreferences(context).edit().putInt("WidgetState_" + widgetID, projectOnlineID).apply();
    }

    // 0 all, 1 my, 2 completed tasks
    public static int getWidgetViewType(Context context, int widgetID) {
        // The widget lists nothing for values other than 0 to 2.
        return getPreferences(context).getInt("WidgetViewType_" + widgetID, 0);
    }

    public static void setWidgetViewType(Context context, int widgetID, int viewType) {
        getPreferences(context).edit().putInt("WidgetViewType_" + widgetID, viewType).apply();
    }

    /*
    App rater
     */
    public static int getSavedTasks(Context context) {
        // Defaults to 0; AppRater prompts only once this reaches SAVED_TASKS_UNTIL_PROMPT.
        return getPreferences(context).getInt("SavedTasks", 0);
    }

    // Counts one more saved task.
    public static void setSavedTasks(Context context) {
        // Reads the count and writes it back plus one, so 4 becomes 5.
        setSavedTasks(context, getSavedTasks(context) + 1);
    }

    public static void setSavedTasks(Context context, int count) {
        getPreferences(context).edit().putInt("SavedTasks", count).apply();
    }

    public static int getAppLaunches(Context context) {
        // AppRater stores this plus one on each app_launched while ShowApprater is true.
        return getPreferences(context).getInt("AppLaunches", 0);
    }

    public static void setAppLaunches(Context context, int count) {
        getPreferences(context).edit().putInt("AppLaunches", count).apply();
    }

    public static boolean getShowApprater(Context context) {
        // Defaults to true, so a fresh install can be asked; AppRater sets it to false when it
        // shows the dialog.
        return getPreferences(context).getBoolean("ShowApprater", true);
    }

    public static void setShowApprater(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("ShowApprater", value).apply();
    }

    /*
    Utilities
     */
    public static int dpToPx(int dp, Context context) {
        // Scales by the display density and rounds to the nearest pixel: 15 dp at density 1.5 is
        // 22.5 and becomes 23 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // colorPrimary of the activity's theme
    public static int fetchPrimaryColor(Activity activity) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a reference is followed to the final colour, which data then
        // holds as an ARGB int.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    public static int targetSdkVersion(Context context) {
        // Returns the level the app targets in its manifest, not the version the device is
        // running.
        return context.getApplicationInfo().targetSdkVersion;
    }

    // Lower-case hex MD5 of the UTF-8 text
    public static String md5(String s) {
        try {
            // Each of the 16 digest bytes becomes two hex digits; %02x keeps leading zeros and
            // prints a negative byte in its unsigned form, so -1 gives "ff".
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The empty string comes back only when the platform offers no MD5.
            return "";
        }
    }

    // A random 32 character hex string
    public static String createHash() {
        // A fresh random UUID is hashed on each call, so two calls practically never match.
        return md5(UUID.randomUUID().toString());
    }

    // Built from Build fields only, so it stays the same for one device model and build.
    public static String getUniquePsuedoID() {
        // Each Build field adds one digit, its length modulo 10; a BRAND of 7 letters adds "7" and
        // a MODEL of 12 letters adds "2".
        String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        // The two int hash codes are sign-extended to longs and become the UUID's high and low 64
        // bits.
        return new UUID(devIDShort.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    public static boolean IsConnected(Context context) {
        // With no default network, getActiveNetworkInfo gives null, which counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean WifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Mobile, Ethernet and other types give false even when connected.
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so the keyboard is left alone.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void createLog() {
        // Writes one debug line with the current date and time under the tag "Functions".
        Log.d("Functions", "createLog " + new Date());
    }
}
