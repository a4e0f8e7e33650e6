/*
 * Keeps the app's widget settings and user tokens in a local SQLite database with two tables. The
 * widgets table holds one row per placed home-screen widget, with its profile, email, design
 * index, text, refresh time and metric. The users table maps an account email to a token. Each
 * public method opens the database through the helper, runs one insert, query, update or delete,
 * and closes it before returning, so no connection is kept between calls. Widget rows are found by
 * the widgetid column rather than _id, and user rows by email.
 */
package com.bradeza.onelytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradeza.onelytics.objects.MUser;
import com.bradeza.onelytics.objects.MWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Raising DATABASE_VERSION makes the helper call onUpgrade on devices that hold an older file, and
 * that call here discards every stored widget and user.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHandler.class.getSimpleName();

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 9;
    // Database Name
    private static final String DATABASE_NAME = "OneLytics.db";

    // Table names
    private static final String TABLE_WIDGETS = "widgets";
    private static final String TABLE_USERS = "users";

    // Table column names
    public static final String KEY_ID = "_id";
    /**
     * Holds the id that AppWidgetManager assigned to the widget. It has no unique constraint, so
     * adding the same id twice leaves two rows, and later updates and deletes match both.
     */
    private static final String KEY_WIDGET_ID = "widgetid";
    private static final String KEY_PROFILE_ID = "profileid";
    private static final String KEY_EMAIL = "email";
    /**
     * Integer index into the design drawables array, which MainActivity reads by position.
     */
    private static final String KEY_DESIGN = "design";
    private static final String KEY_TEXT = "text";
    /**
     * Timestamp text in the yyyy-MM-dd HH:mm:ss form that Utils parses to build the last-updated
     * label.
     */
    private static final String KEY_REFRESHED = "refreshed";
    /**
     * Metric code such as ga%3Ausers, which MainActivity matches exactly to pick a label.
     */
    private static final String KEY_METRIC = "metric";
    private static final String KEY_TOKEN = "token";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // getWidgets reads these columns by position, with _id at 0 and metric at 7, so reordering
        // or adding columns here shifts every index there.
        String CREATE_WIDGETS_TABLE = "CREATE TABLE " + TABLE_WIDGETS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_WIDGET_ID + " INTEGER, " +
                KEY_PROFILE_ID + " TEXT, " +
                KEY_EMAIL + " TEXT, " +
                KEY_DESIGN + " INTEGER, " +
                KEY_TEXT + " TEXT, " +
                KEY_REFRESHED + " TEXT, " +
                KEY_METRIC + " TEXT)";

        String CREATE_USERS_TABLE = "CREATE TABLE " + TABLE_USERS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_EMAIL + " TEXT, "
                + KEY_TOKEN + " TEXT)";

        // The helper calls onCreate only when the database file is first created, and onUpgrade
        // calls it again after dropping the tables.
        db.execSQL(CREATE_WIDGETS_TABLE);
        db.execSQL(CREATE_USERS_TABLE);

        Log.d(TAG, "Database created");

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGETS);
        // Runs for any version change whatever oldVersion is, so an upgrade leaves empty tables
        // rather than migrating rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Always inserts a new row without looking for an existing row with the same widget id; _id is
     * filled by AUTOINCREMENT.
     */
    public void addWidget(MWidget widget) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_WIDGET_ID, widget.getWidgetId());
        values.put(KEY_PROFILE_ID, widget.getProfileId());
        values.put(KEY_EMAIL, widget.getEmail());
        values.put(KEY_DESIGN, widget.getWidgetDesign());
        values.put(KEY_TEXT, widget.getWidgetText());
        values.put(KEY_REFRESHED, widget.getWidgetRefreshed());
        values.put(KEY_METRIC, widget.getWidgetMetric());

        db.insert(TABLE_WIDGETS, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Appends a row even when the email is already stored, because nothing enforces unique emails.
     */
    public void addUser(MUser user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_EMAIL, user.getEmail());
        values.put(KEY_TOKEN, user.getToken());

        db.insert(TABLE_USERS, null, values);
        db.close(); // Closing database connection
    }

    // getting All widgets
    public List<MWidget> getWidgets() {
        List<MWidget> widgetsList = new ArrayList<MWidget>();

        // Sorting by _id returns widgets in the order they were inserted.
        String selectQuery = "SELECT * FROM " + TABLE_WIDGETS + " ORDER BY " + KEY_ID + " ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // column 0 is _id, the widget columns start at 1
        if (cursor.moveToFirst()) {
            do {
                MWidget widget = new MWidget();
                // The INTEGER columns are read as strings and parsed, so a null widgetid or design
                // fails here with NumberFormatException.
                widget.setWidgetId(Integer.parseInt(cursor.getString(1)));
                widget.setProfileId(cursor.getString(2));
                widget.setEmail(cursor.getString(3));
                widget.setWidgetDesign(Integer.parseInt(cursor.getString(4)));
                widget.setWidgetText(cursor.getString(5));
                widget.setWidgetRefreshed(cursor.getString(6));
                widget.setWidgetMetric(cursor.getString(7));
                widgetsList.add(widget);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // An empty table yields an empty list, because moveToFirst returns false and the loop is
        // skipped.
        return widgetsList;
    }


    // Getting widget
    public MWidget getWidgetInfo(int widgetId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection leaves out _id, so positions 0 to 6 here follow the constructor argument
        // order below, not the 1 to 7 used by getWidgets.
        Cursor cursor = db.query(TABLE_WIDGETS, new String[]{KEY_WIDGET_ID, KEY_PROFILE_ID, KEY_EMAIL, KEY_DESIGN,
                        KEY_TEXT, KEY_REFRESHED, KEY_METRIC}, KEY_WIDGET_ID + "=?",
                new String[]{String.valueOf(widgetId)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // A row for widgetId must exist. With no match, moveToFirst returns false and the
        // getString call throws, so this only works for ids that have been stored.
        MWidget widget = new MWidget(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1),
                cursor.getString(2),
                Integer.parseInt(cursor.getString(3)),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6));

        cursor.close();
        db.close();

        return widget;
    }


    // getting widget Email
    public String getWidgetEmail(int widgetId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_WIDGETS, new String[]{KEY_EMAIL}, KEY_WIDGET_ID + "=?",
                new String[]{String.valueOf(widgetId)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // Same requirement as getWidgetInfo: a widgets row with this id must exist. When several
        // rows match, the first returned row supplies the email.
        String email = cursor.getString(0);

        cursor.close();
        db.close();


        return email;
    }

    // getting user Token
    public String getUserToken(String email) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_USERS, new String[]{KEY_TOKEN}, KEY_EMAIL + "=?",
                new String[]{email}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // Needs a users row for the email; with none, the cursor has no row to read and getString
        // throws.
        String token = cursor.getString(0);

        cursor.close();
        db.close();


        return token;
    }

    // verifying if user exists
    public boolean ifUserExists(String email) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_USERS,
                new String[]{KEY_TOKEN}, KEY_EMAIL + "=?",
                new String[]{email}, null, null, null, null);

        // Any count above zero counts as existing, so duplicate emails still give true.
        int results = cursor.getCount();
        cursor.close();
        db.close();

        if (results == 0) {
            return false;
        }

        return true;

    }


    // Updating token in users table
    public void updateUser(String email, String token) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TOKEN, token);

        // Changes the token on every row with this email. When no row matches, nothing is written
        // and no row is added.
        db.update(TABLE_USERS, values, KEY_EMAIL + " = ?", new String[]{email});
        db.close();
    }


    // Deleting single widget
    public void deleteWidget(int widgetId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every widgets row with this widget id, duplicates included; an unknown id
        // deletes nothing.
        db.delete(TABLE_WIDGETS, KEY_WIDGET_ID + " = ? ",
                new String[]{String.valueOf(widgetId)});

        db.close();
    }

    // Updating single widget
    public void updateWidget(int widgetId, String profileId, String email, int design, String text, String refreshed, String metric) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PROFILE_ID, profileId);
        values.put(KEY_EMAIL, email);
        values.put(KEY_DESIGN, design);
        values.put(KEY_TEXT, text);
        values.put(KEY_REFRESHED, refreshed);
        values.put(KEY_METRIC, metric);

        // Overwrites every column except _id and widgetid on the matching rows. With no match
        // nothing changes, so the widget must first be stored with addWidget.
        db.update(TABLE_WIDGETS, values, KEY_WIDGET_ID + " = ?", new String[]{String.valueOf(widgetId)});
        db.close();
    }

    // Updating refresh time
    public void updateWidgetRefreshed(int widgetId, String refreshed) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_REFRESHED, refreshed);

        // Touches only the refreshed column; Utils.getUpdated calls it with the current
        // getDateTime string.
        db.update(TABLE_WIDGETS, values, KEY_WIDGET_ID + " = ?", new String[]{String.valueOf(widgetId)});
        db.close();
    }


}
