/*
 * Maps plain classes to SQLite tables by reflection, matching each declared field to a column of
 * the same name for the types String, int, boolean, Double and Date. ToList runs a query and fills
 * one new instance per row, Commit inserts or updates a row from an object, Delete removes one by
 * its ID, and Init creates the table or adds columns it lacks. Objects take part through their own
 * fields named table, Insert and ID. Operations given a Context reach the database through
 * DBHandler.initializeInstance, openDatabase and closeDatabase. Dates are stored as text in the
 * yyyy-MM-dd HH:mm:ss pattern, and that same pattern is used to read them back.
 */
package com.veldenix.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DBHelper {

    /**
     * Execute a query and wrap result in a List of the defined type
     */
   public static <T> ArrayList<T> ToList( Context context,
                                          Class<T> type,
                                          String sql )
   {

       // getDeclaredFields returns only the fields the class itself declares, so inherited fields
       // are never filled from the result.
       Field[] fields = type.getDeclaredFields();

       DBHandler.initializeInstance(context);
       final Cursor data = DBHandler.getInstance().openDatabase().rawQuery(sql, null);

       ArrayList<T> list = new ArrayList();
       // An empty result makes moveToFirst false, so an empty list is returned rather than null.
       if ( data != null ) if (data.moveToFirst()) {
           while (!data.isAfterLast()) {

                   try {

                       // Creating the instance needs an accessible no-argument constructor; if
                       // this or any later step throws, the catch below drops just that row.
                       T obj = type.newInstance();
                       for (int i = 0; i < fields.length; i++) {
                           Field f = fields[i];
                           // getColumnIndex gives -1 when the result has no column with the
                           // field's name, so such fields keep their constructor defaults.
                           int col = data.getColumnIndex(f.getName());
                           if( col > -1 ) {
                               set(obj, f, data, col);
                           }
                       }
                       list.add(obj);

                   } catch (final Exception e) {}
                   // Advancing sits outside the try so a row that fails still moves the cursor on;
                   // without it the loop would revisit the same row forever.
                   data.moveToNext();
           }
       }

       if ( data != null ) data.close();
       DBHandler.getInstance().closeDatabase();
       return list;
   }

    /**
     * Writes one column into one field by its declared type; a boolean is true when the stored
     * integer is above zero, so 2 gives true and 0 gives false. Only the boxed Double is handled,
     * and fields of other types are left unchanged. Any exception from the reflective set is
     * swallowed.
     */
    private static <T> void set( Object obj, Field f, Cursor data, int col ){

        try {
            if( f.getType() == String.class ) f.set(obj, data.getString( col ) );
            else if( f.getType() == int.class )f.set(obj, data.getInt(col));
            else if( f.getType() == boolean.class )f.set(obj, data.getInt(col) > 0 );
            else if( f.getType() == Double.class )f.set(obj, data.getDouble(col));
            else if( f.getType() == Date.class ){

                // Same pattern Commit writes with, so a stored date parses back to the same
                // second.
                final String pattern = "yyyy-MM-dd HH:mm:ss";
                final SimpleDateFormat datePattern = new SimpleDateFormat(pattern, new Locale("en", "EN"));

                Date d1 = new Date();

                try {
                    // A ParseException leaves the field as it was; the text "null" that Commit
                    // writes for a missing date ends up here and leaves the field null.
                    d1 = datePattern.parse(data.getString( col ));
                    f.set(obj, d1);
                } catch (ParseException e1) {
                }
            }
        }catch (Exception ex){}
   }

   /**
    * Reads the object's table, Insert and ID fields first; if any is missing or unreadable the
    * stack trace is printed and the defaults stay, and an empty table name means the database is
    * never opened.
    */
   public static <T> void Commit( Context context, T obj ){
       ContentValues values = new ContentValues();
       Field[] fields = obj.getClass().getDeclaredFields();
       int id = 0;
       String table = "";
       boolean insert = false;
       try {
           table = (String)obj.getClass().getDeclaredField("table").get(obj);
           insert = (Boolean) obj.getClass().getDeclaredField("Insert").get(obj);
           id = (int)obj.getClass().getDeclaredField("ID").get(obj);
       } catch (IllegalAccessException e) {
           e.printStackTrace();
       } catch (NoSuchFieldException e) {
           e.printStackTrace();
       }
        if( table != null && table != "" ) {
            DBHandler.initializeInstance(context);
            SQLiteDatabase db = DBHandler.getInstance().openDatabase();
            // This query is only used to learn the table's column names through getColumnIndex;
            // the cursor is never moved.
            Cursor cols = db.rawQuery("SELECT * FROM " + table, null);
            for (int i = 0; i < fields.length; i++)
            {
                final Field field = fields[i];
                try {
                    // ID is left out so an insert gets its key from the autoincrement column and
                    // an update never rewrites the key.
                    if (!field.getName().equals("ID")) {

                        // Only fields with a matching column are written, so fields without a
                        // column are skipped here.
                        if (cols.getColumnIndex(field.getName()) > -1) {

                            if (field.getType() == String.class)
                                values.put(field.getName(), (String) field.get(obj));
                            else if (field.getType() == int.class)
                                values.put(field.getName(), (int) field.get(obj));
                            else if (field.getType() == boolean.class)
                                values.put(field.getName(), (boolean) field.get(obj));
                            else if (field.getType() == Double.class)
                                values.put(field.getName(), (Double)field.get(obj));
                            else if (field.getType() == Date.class) {

                                final String pattern = "yyyy-MM-dd HH:mm:ss";
                                final SimpleDateFormat sd1 = new SimpleDateFormat(pattern, new Locale("en", "EN"));

                                final Calendar cal1 = Calendar.getInstance(new Locale("en", "EN"));

                                // A null date is stored as the four-letter text null, not as SQL
                                // NULL.
                                if( field.get(obj) == null ){
                                    values.put(field.getName(), "null" );
                                }else {
                                    //use getTime to convert to Date object
                                    cal1.setTime((Date) field.get(obj));
                                    values.put(field.getName(), sd1.format(cal1.getTime()));
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // ID 0 marks an object that was never saved, and the Insert flag forces an insert
            // anyway. For example, with ID 0 insert returns the new rowid, say 7, which is written
            // back into ID so the next Commit updates row 7; insert returns -1 when it fails, and
            // that value is written back too. Otherwise the row whose id equals ID is updated.
            if( id == 0 || insert) {
                long rowid = db.insert(table, null, values);
                try {
                    obj.getClass().getDeclaredField("ID").set(obj, (int) rowid);
                } catch (IllegalAccessException e) {
                } catch (NoSuchFieldException e) {
                }
            }else db.update(table, values, "id=" + id, null);

            cols.close();

            DBHandler.getInstance().closeDatabase();
        }
   }

   /**
    * Deletes the row whose id equals the object's ID; if table or ID cannot be read, the defaults
    * empty string and 0 are used in the statement.
    */
   public static <T> void Delete( Context context, T obj ){
        String table = "";
        try {
            table = (String)obj.getClass().getDeclaredField("table").get(obj);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        int id = 0;
        try {
            id = (int)obj.getClass().getDeclaredField("ID").get(obj);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " where id=" + id );
        DBHandler.getInstance().closeDatabase();
   }

    /**
     * Initialize the table and all defined columns from the entity object.
     */
   public static <T> void Init(Context context, Class<T> type) {

       // The database is opened before the table name is checked, and it is closed only when a
       // table name is found.
       DBHandler.initializeInstance(context);
       final SQLiteDatabase db = DBHandler.getInstance().openDatabase();

       String table = "";
       try {
           // There is no instance here, so table has to be static; for a static field the argument
           // passed to get is ignored.
           table = (String)type.getDeclaredField("table").get(type);
       } catch (IllegalAccessException e) {
           e.printStackTrace();
       } catch (NoSuchFieldException e) {
           e.printStackTrace();
       }
       if( table != null && table != "" ) {

           boolean exists = TableExists( db, table );
           //Create table and populate based on entity
           final StringBuilder script = new StringBuilder();
           final Field[] fields = type.getDeclaredFields();
           ArrayList<String> cmd = new ArrayList<String>();

           if (!exists) {

               script.append("CREATE TABLE " + table + "(");

               for (int i = 0; i < fields.length; i++)
               {
                   final Field field = fields[i];

                   String dataType = "";

                   // Type mapping: int and boolean become INTEGER, Double becomes DECIMAL(18,2),
                   // Date becomes DATETIME, String becomes TEXT; a field of any other type gets no
                   // column.
                   if (field.getType() == int.class ||
                           field.getType() == boolean.class) dataType = "INTEGER";
                   else if (field.getType() == Double.class) dataType = "DECIMAL(18,2)";
                   else if (field.getType() == Date.class) dataType = "DATETIME";
                   else if (field.getType() == String.class) dataType = "TEXT";

                   if( dataType != "" && !field.getName().equals("table") && field.getAnnotation( DBHelper.Virtual.class ) == null ) {
                       // For example, fields ID and Name yield "ID INTEGER PRIMARY KEY
                       // AUTOINCREMENT" and "Name TEXT " which are joined with commas inside the
                       // CREATE TABLE parentheses.
                       String pkey = (field.getName().equals("ID") ? "PRIMARY KEY AUTOINCREMENT" : "");
                       cmd.add(field.getName() + " " + dataType + " " + pkey);
                   }
               }

               script.append(TextUtils.join(", ", cmd));
               script.append(");");

               db.execSQL(script.toString());
           }else{

               //Loop through all fields and add a column for each one the table is missing.
               for (int i = 0; i < fields.length; i++)
               {
                   final Field field = fields[i];
                   // Three spellings are checked, so a field named title matches a column title,
                   // TITLE or Title.
                   final String name = field.getName().toLowerCase();
                   final String nameup = field.getName().toUpperCase();
                   final String name_uc = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);

                   String dataType = "";

                   if (field.getType() == int.class || field.getType() == boolean.class) dataType = "INTEGER";
                   else if (field.getType() == Double.class) dataType = "DECIMAL(18,2)";
                   else if (field.getType() == Date.class) dataType = "DATETIME";
                   else if (field.getType() == String.class) dataType = "TEXT";

                   if( dataType != "" && !field.getName().equals("table") ) {
                       // A fresh cursor per field means columns added earlier in this loop are
                       // already visible.
                       final Cursor cols = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                       if( cols.getColumnIndex(name) == -1 && cols.getColumnIndex(nameup) == -1 && cols.getColumnIndex(name_uc) == -1) {
                           // Virtual fields are kept out of ALTER TABLE here, just as they are
                           // kept out of CREATE TABLE above.
                           if( field.getAnnotation( DBHelper.Virtual.class ) == null ) {
                               final String command = "ALTER TABLE " + table + " ADD COLUMN " + field.getName() + " " + dataType + ";";
                               db.execSQL(command);
                           }
                       }
                       if (cols != null) {
                           cols.close();
                       }
                   }
               }
           }

           DBHandler.getInstance().closeDatabase();
       }
   }


    /**
     * Looks the name up in sqlite_master with bound arguments and returns true if any table row
     * matches; a null name, null database or closed database gives false without querying.
     */
    public static boolean TableExists( SQLiteDatabase db, String tableName ) {
       boolean tableExists = false;
       if (tableName == null || db == null || !db.isOpen()) return false;

       Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName} );
       if( cursor != null)
       {
           if (cursor.moveToFirst()) {
               // Walks every matching row; reaching this body at all means at least one match.
               while (!cursor.isAfterLast()) {
                   cursor.moveToNext();
                   tableExists = true;
               }
           }
       }
       cursor.close();
       return tableExists;
   }

    /**
     * Starts from true, so any exception, for example from a table that does not exist, makes the
     * method report that the column exists. getColumnIndex reads the result's column names, so an
     * empty table still answers correctly.
     */
    public static boolean ColumnExists( Context context, String table, String column ) {
        boolean exists = true;
        try {
            DBHandler.initializeInstance(context);
            SQLiteDatabase db = DBHandler.getInstance().openDatabase();
            Cursor cols = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
            exists = ( cols.getColumnIndex(column) != -1 );
            if (cols != null) {
                cols.close();
            }
            DBHandler.getInstance().closeDatabase();
        }catch (Exception e){
        }
        return exists;
    }

    // Marks fields that must not get a table column; read at runtime in Init.
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Virtual{};
}
