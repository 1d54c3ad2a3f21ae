package com.veldenix.app.util;

/**
 * Static wrappers that forward a permission check, a permission request or a rationale query to
 * the given activity or VoiceMessages object. There is one overload per caller type, and the calls
 * pass through unchanged.
 */
public final class TaskHelper$$ExternalSyntheticApiModelOutline0 {
    /**
     * Runtime permission state exists from API 23, so callers must check the SDK version before
     * using this.
     */
    public static int getPermissionState(com.veldenix.app.activities.AddTaskActivity addTaskActivity, java.lang.String str) {
        return addTaskActivity.checkSelfPermission(str);
    }

    public static int getPermissionState(com.veldenix.app.activities.AttachmentActivity attachmentActivity, java.lang.String str) {
        return attachmentActivity.checkSelfPermission(str);
    }

    public static int getPermissionState(com.veldenix.app.activities.SettingsActivity settingsActivity, java.lang.String str) {
        return settingsActivity.checkSelfPermission(str);
    }

    public static int getPermissionState(com.veldenix.app.activities.TaskActivity taskActivity, java.lang.String str) {
        return taskActivity.checkSelfPermission(str);
    }

    public static int getPermissionState(com.veldenix.app.activities.TasksActivity tasksActivity, java.lang.String str) {
        return tasksActivity.checkSelfPermission(str);
    }

    /**
     * NotificationChannel exists from API 26, so callers must check the SDK version before using
     * this.
     */
    public static android.app.NotificationChannel createNotificationChannel(java.lang.String str, java.lang.CharSequence charSequence, int i) {
        return new android.app.NotificationChannel(str, charSequence, i);
    }

    /**
     * The request result goes to the caller's own permission callback under request code i.
     */
    public static void askForPermissions(com.veldenix.app.activities.AddTaskActivity addTaskActivity, java.lang.String[] strArr, int i) {
        addTaskActivity.requestPermissions(strArr, i);
    }

    public static void askForPermissions(com.veldenix.app.activities.AttachmentActivity attachmentActivity, java.lang.String[] strArr, int i) {
        attachmentActivity.requestPermissions(strArr, i);
    }

    public static void askForPermissions(com.veldenix.app.activities.SettingsActivity settingsActivity, java.lang.String[] strArr, int i) {
        settingsActivity.requestPermissions(strArr, i);
    }

    public static void askForPermissions(com.veldenix.app.activities.TaskActivity taskActivity, java.lang.String[] strArr, int i) {
        taskActivity.requestPermissions(strArr, i);
    }

    public static void askForPermissions(com.veldenix.app.activities.TasksActivity tasksActivity, java.lang.String[] strArr, int i) {
        tasksActivity.requestPermissions(strArr, i);
    }

    public static void askForPermissions(com.veldenix.app.util.VoiceMessages voiceMessages, java.lang.String[] strArr, int i) {
        voiceMessages.requestPermissions(strArr, i);
    }

    /**
     * Returns true when the caller should explain why it needs the permission before asking again.
     */
    public static boolean needsPermissionRationale(com.veldenix.app.activities.AddTaskActivity addTaskActivity, java.lang.String str) {
        return addTaskActivity.shouldShowRequestPermissionRationale(str);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.AttachmentActivity attachmentActivity, java.lang.String str) {
        return attachmentActivity.shouldShowRequestPermissionRationale(str);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.SettingsActivity settingsActivity, java.lang.String str) {
        return settingsActivity.shouldShowRequestPermissionRationale(str);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.TaskActivity taskActivity, java.lang.String str) {
        return taskActivity.shouldShowRequestPermissionRationale(str);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.activities.TasksActivity tasksActivity, java.lang.String str) {
        return tasksActivity.shouldShowRequestPermissionRationale(str);
    }

    public static boolean needsPermissionRationale(com.veldenix.app.util.VoiceMessages voiceMessages, java.lang.String str) {
        return voiceMessages.shouldShowRequestPermissionRationale(str);
    }
}
