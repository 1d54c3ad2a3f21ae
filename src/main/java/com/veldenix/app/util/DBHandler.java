/*
 * Keeps one process-wide helper built on the application context and reference-counts a single
 * writable connection. initializeInstance must run before getInstance, which returns null until
 * then. openDatabase opens the connection only when the count goes from zero to one, and
 * closeDatabase closes it when the count falls back to zero. onCreate builds eleven tables when
 * the database file is first created.
 */
package com.veldenix.app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. The UI and the sync threads share a single connection: each
 * openDatabase is paired with a closeDatabase, and the connection is closed only when the last
 * user has closed it.
 */
public class DBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "veldenix.db";
    /**
     * SQLiteOpenHelper compares this with the file's stored version; raising it makes onUpgrade
     * run for existing files, while onCreate runs only for a new file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Set once by initializeInstance and never replaced, so every caller shares the same counter
     * and connection.
     */
    private static DBHandler instance;

    private SQLiteDatabase database;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; both methods are synchronized on
     * the instance, so threads change it one at a time.
     */
    private int openCounter;

    private DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized void initializeInstance(Context context) {
        // The application context lives as long as the process, so the singleton holds no
        // activity; later calls keep the first instance.
        if (instance == null)
            instance = new DBHandler(context.getApplicationContext());
    }

    public static synchronized DBHandler getInstance() {
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        // Later opens reuse the same object: the UI opens (count 1), a sync thread opens (count
        // 2), and both get one connection.
        if (openCounter == 1)
            database = getWritableDatabase();
        return database;
    }

    public synchronized void closeDatabase() {
        openCounter--;
        // Each openDatabase needs exactly one matching closeDatabase; with UI and sync both open,
        // the first close leaves 1 and the second closes the connection.
        if (openCounter == 0)
            database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table has an AUTOINCREMENT local ID, an OnlineID and a Columns text; all but
        // tblProtocol and tblUserProfile also carry Synchronized_Insert, _Update and _Delete
        // flags.
        db.execSQL("CREATE TABLE tblProtocol(ID INTEGER PRIMARY KEY AUTOINCREMENT, UserID INTEGER, WorkspaceID INTEGER, ReferenceID INTEGER, TypeID INTEGER, Action TEXT, Created DATETIME, OnlineID INTEGER, Columns TEXT, StartBackgroundService INTEGER);");
        db.execSQL("CREATE TABLE tblWorkspaces(ID INTEGER PRIMARY KEY AUTOINCREMENT, UserID INTEGER, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER, PortalID INTEGER, Headline TEXT, Columns TEXT, OnlineID INTEGER, Members INTEGER, Author INTEGER, created DATETIME, CountTasks INTEGER, Hash TEXT);");
        db.execSQL("CREATE TABLE tblProjects(ID INTEGER PRIMARY KEY AUTOINCREMENT, WorkspaceID INTEGER, CustomerID INTEGER, Headline TEXT, Description TEXT, UserID INTEGER, stardate DATETIME, enddate DATETIME, created DATETIME, Timespan TEXT, OnlineID INTEGER, Columns TEXT, Hash TEXT, Synchronized_Insert INTEGER, Synchronized_Delete INTEGER, Synchronized_Update INTEGER, Completed INTEGER DEFAULT 0);");
        // Sort, SelectedReminder and SelectedRepetition default to 0, and Date and ReminderDate to
        // NULL, so an insert may leave them out.
        db.execSQL("CREATE TABLE tblTasks(ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, ProjectID INTEGER, WorkspaceID INTEGER, UserID INTEGER, Headline TEXT, Description TEXT, Date DATETIME DEFAULT NULL, ReminderDate DATETIME DEFAULT NULL, RecurringAlarm TEXT, Priority INTEGER, completedate DATETIME, created DATETIME, Sort INTEGER DEFAULT 0, Status INTEGER, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER, Checked INTEGER, SelectedReminder INTEGER DEFAULT 0, SelectedRepetition INTEGER DEFAULT 0, My INTEGER, enddate DATETIME, startdate DATETIME, Hash TEXT, AssignedProfilePicture TEXT, CustomerName TEXT, ProjectName TEXT, AssignedUserID INTEGER, Columns TEXT);");
        db.execSQL("CREATE TABLE tblUsers(ID INTEGER PRIMARY KEY AUTOINCREMENT, UserID INTEGER, Name TEXT, ProfilePicture TEXT, Created DATETIME, TaskID INTEGER, Own INTEGER, Author INTEGER, Members INTEGER, WorkspaceID INTEGER, OnlineID INTEGER, Columns TEXT, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER, ByUserID INTEGER);");
        db.execSQL("CREATE TABLE tblUserProfile(ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, UserID INTEGER, EMail TEXT, Fullname TEXT, Picture TEXT, Columns TEXT);");
        db.execSQL("CREATE TABLE tblComments(ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Picture TEXT, UserID INTEGER, TaskID INTEGER, OnlineID INTEGER, Comment TEXT, Created DATETIME, commentsRaw TEXT, Columns TEXT, Timespan TEXT, thumb_raw TEXT, authorUserID INTEGER, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");
        db.execSQL("CREATE TABLE tblAttachments(ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Hash TEXT, File TEXT, Thumb TEXT, URL TEXT, URL_Thumb TEXT, Extension TEXT, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER, TaskID INTEGER, UserID INTEGER, created DATETIME, OnlineID INTEGER, Columns TEXT);");
        db.execSQL("CREATE TABLE tblTaskID_UserID(ID INTEGER PRIMARY KEY AUTOINCREMENT, UserID INTEGER, TaskID INTEGER, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER, created DATETIME, OnlineID INTEGER, Columns TEXT, ByUserID INTEGER);");
        db.execSQL("CREATE TABLE tblNotifications(ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, WorkspaceID INTEGER, NotificationStatus INTEGER, Columns TEXT, Workspace TEXT, Synchronized_Insert INTEGER, Synchronized_Delete INTEGER, Synchronized_Update INTEGER);");
        db.execSQL("CREATE TABLE tblInvitations(ID INTEGER PRIMARY KEY AUTOINCREMENT, WorkspaceID INTEGER, EMail TEXT, Hash TEXT, created DATETIME, OnlineID INTEGER, Columns TEXT, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one; missing columns are added by WorkspaceActivity.addColumnInTable.
    }
}
