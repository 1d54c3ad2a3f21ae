/*
 * Static one-line forwarders to Android platform calls. Most of them take one of the app's
 * activities or a VoiceMessages object and call checkSelfPermission, requestPermissions or
 * shouldShowRequestPermissionRationale on it, and createNotificationChannel constructs a
 * NotificationChannel. No state is kept, and each method returns or does exactly what the
 * forwarded platform call does. Their results and API-level needs are therefore those of the
 * platform methods: API 23 for the permission calls and API 26 for notification channels.
 */
package com.veldenix.app.util;

public final class TaskHelper$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED for a
     * permission string such as Manifest.permission.READ_EXTERNAL_STORAGE. The four overloads
     * below do the same for their own activity types.
     */
    public static int getPermissionState(com.veldenix.app.activities.AddTaskActivity addTaskActivity, java.lang.String permission) {
        return addTaskActivity.checkSelfPermission(permission);
    }

    public static int getPermissionState(com.veldenix.app.activities.AttachmentActivity attachmentActivity, java.lang.String permission) {
        return attachmentActivity.checkSelfPermission(permission);
    }

    public static int getPermissionState(com.veldenix.app.activities.SettingsActivity settingsActivity, java.lang.String permission) {
        return settingsActivity.checkSelfPermission(permission);
    }

    public static int getPermissionState(com.veldenix.app.activities.TaskActivity taskActivity, java.lang.String permission) {
        return taskActivity.checkSelfPermission(permission);
    }

    public static int getPermissionState(com.veldenix.app.activities.TasksActivity tasksActivity, java.lang.String permission) {
        return tasksActivity.checkSelfPermission(permission);
    }

    /**
     * The id must be unique within the app, and importance is one of the
     * NotificationManager.IMPORTANCE_ values. The returned channel has no effect until it is
     * passed to NotificationManager.createNotificationChannel.
     */
    public static android.app.NotificationChannel createNotificationChannel(java.lang.String id, java.lang.CharSequence name, int importance) {
        return new android.app.NotificationChannel(id, name, importance);
    }

    /**
     * The request result goes to the caller's own permission callback under requestCode.
     */
    public static void askForPermissions(com.veldenix.app.activities.AddTaskActivity addTaskActivity, java.lang.String[] permissions, int requestCode) {
        addTaskActivity.requestPermissions(permissions, requestCode);
    }

    public static void askForPermissions(com.veldenix.app.activities.AttachmentActivity attachmentActivity, java.lang.String[] permissions, int requestCode) {
        attachmentActivity.requestPermissions(permissions, requestCode);
    }

    public static void askForPermissions(com.veldenix.app.activities.SettingsActivity settingsActivity, java.lang.String[] permissions, int requestCode) {
        settingsActivity.requestPermissions(permissions, requestCode);
    }

    public static void askForPermissions(com.veldenix.app.activities.TaskActivity taskActivity, java.lang.String[] permissions, int requestCode) {
        taskActivity.requestPermissions(permissions, requestCode);
    }

    public static void askForPermissions(com.veldenix.app.activities.TasksActivity tasksActivity, java.lang.String[] permissions, int requestCode) {
        tasksActivity.requestPermissions(permissions, requestCode);
    }

    /**
     * VoiceMessages has overloads here for requesting permissions and for the rationale check, but
     * none for getPermissionState.
     */
    public static void askForPermissions(com.veldenix.app.util.VoiceMessages voiceMessages, java.lang.String[] permissions, int requestCode) {
        voiceMessages.requestPermissions(permissions, requestCode);
    }

    /**
     * True only after the user has denied the permission once without choosing not to be asked
     * again. It is false on a first request and also after a permanent denial, so it cannot tell
     * those two cases apart.
     */
    public static boolean needsPermissionRationale(com.veldenix.app.activities.AddTaskActivity addTaskActivity, java.lang.String permission) {
        return addTaskActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.AttachmentActivity attachmentActivity, java.lang.String permission) {
        return attachmentActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.SettingsActivity settingsActivity, java.lang.String permission) {
        return settingsActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.TaskActivity taskActivity, java.lang.String permission) {
        return taskActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.TasksActivity tasksActivity, java.lang.String permission) {
        return tasksActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.util.VoiceMessages voiceMessages, java.lang.String permission) {
        return voiceMessages.shouldShowRequestPermissionRationale(permission);
    }
}
