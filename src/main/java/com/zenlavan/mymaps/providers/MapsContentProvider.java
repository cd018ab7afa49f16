/*
 * Stores maps and their reference points in two SQLite tables and serves them through a content
 * provider that answers two table URIs. Each of insert, query, update and delete matches the URI
 * to a table through the shared static matcher. It then runs the operation on the database opened
 * by the nested helper and notifies observers of the URI. Query, update and delete take a single
 * column name as their selection. That name is checked against the table's column list and
 * rewritten into an equality clause bound to the first selection argument. The helper creates both
 * tables on first open and drops and recreates them when the version number rises.
 */
package com.zenlavan.mymaps.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

public class MapsContentProvider extends ContentProvider {

    private static final String DATABASE_NAME = "data";
    private static final int DATABASE_VERSION = 1;
    public static final String AUTHORITY = "com.example.mymaps.providers.mapscontentprovider";
    /**
     * Sort order for map lists: names are compared case-insensitively first, then by raw value, so
     * "Apple" and "apple" both sort as APPLE and are then ordered by their exact text.
     */
    public static final String ALPHA_NAME_SORT = "UPPER(name), name";

    public static final String MAPS_TABLE = "maps";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_MAP_NAME = "name";
    public static final String KEY_MAP_NOTES = "notes";
    public static final String KEY_MAP_MATRIX = "matrix";
    private static final int MAPS_TABLE_ID = 1;
    public static final Uri MAPS_URI = Uri.parse("content://" + AUTHORITY + "/" + MAPS_TABLE);

    public static final String REF_POINTS_TABLE = "ref_points";
    /**
     * Holds the _id of the map row a point belongs to; each point row stores integer bitmap
     * coordinates and real GPS values with an accuracy.
     */
    public static final String KEY_MAP_ROWID = "map_rowID";
    public static final String KEY_BITMAP_X = "bitmap_x";
    public static final String KEY_BITMAP_Y = "bitmap_y";
    public static final String KEY_GPS_X = "gps_x";
    public static final String KEY_GPS_Y = "gps_y";
    public static final String KEY_GPS_ACCURACY = "accuracy";    
    private static final int REF_POINTS_TABLE_ID = 2;
    public static final Uri REF_POINTS_URI = Uri.parse("content://" + AUTHORITY + "/" + REF_POINTS_TABLE);

    /**
     * Per-table column lists checked by columnSelection; a selection naming a column outside the
     * matched table's list is rejected.
     */
    private static final String[] MAPS_COLUMNS = {
        KEY_ROWID, KEY_MAP_NAME, KEY_MAP_NOTES, KEY_MAP_MATRIX
    };

    private static final String[] REF_POINTS_COLUMNS = {
        KEY_ROWID, KEY_MAP_ROWID, KEY_BITMAP_X, KEY_BITMAP_Y, KEY_GPS_X, KEY_GPS_Y, KEY_GPS_ACCURACY
    };

    private static final String CREATE_MAP_TABLE =
        "create table " + MAPS_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_MAP_NAME + " text not null, " + KEY_MAP_NOTES + " text not null, "
        + KEY_MAP_MATRIX + " text not null);";
    
    private static final String CREATE_POINTS_TABLE =
        "create table " + REF_POINTS_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_MAP_ROWID + " integer not null, " + KEY_BITMAP_X + " integer not null, "
        + KEY_BITMAP_Y + " integer not null, " + KEY_GPS_X + " real not null, " 
        + KEY_GPS_Y + " real not null, " + KEY_GPS_ACCURACY + " real not null);";

    /**
     * Matches only the two bare table paths, so any other URI, including one with a row id
     * appended, yields NO_MATCH and every operation throws IllegalArgumentException.
     */
    private static UriMatcher mUriMatcher;
    
    static{
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, MAPS_TABLE, MAPS_TABLE_ID);
        mUriMatcher.addURI(AUTHORITY, REF_POINTS_TABLE, REF_POINTS_TABLE_ID);
    }

    private DatabaseHelper mDbHelper;


    @Override
    public boolean onCreate() {
        Log.i("MyMaps", "MapsContentProvider created");
        // The database file is opened lazily, on the first call to getWritableDatabase or
        // getReadableDatabase in an operation.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) { 
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId;
        Uri resultUri;
        switch(mUriMatcher.match(uri)) {
            case MAPS_TABLE_ID:
                // Checks the required columns only when assertions are enabled; otherwise a
                // missing column breaks a not null constraint and insert returns -1.
                assert((initialValues.containsKey(KEY_MAP_NAME))
                        && (initialValues.containsKey(KEY_MAP_NOTES))
                        && (initialValues.containsKey(KEY_MAP_MATRIX)));
                rowId = db.insert(MAPS_TABLE, null, initialValues);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as
                // success; anything else breaks out of the switch to the SQLException below.
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(MAPS_URI, rowId);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    return resultUri;
                }
            break;
            case REF_POINTS_TABLE_ID:
                assert(initialValues.containsKey(KEY_MAP_ROWID) && initialValues.containsKey(KEY_BITMAP_X)
                    && initialValues.containsKey(KEY_BITMAP_Y) && initialValues.containsKey(KEY_GPS_X)
                    && initialValues.containsKey(KEY_GPS_Y) && initialValues.containsKey(KEY_GPS_ACCURACY));
                rowId = db.insert(REF_POINTS_TABLE, null, initialValues);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(REF_POINTS_URI, rowId);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    return resultUri;
                }
            break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Reached only after a matched table's insert produced no positive row id.
        throw new SQLException("Failed to insert row for the URI: " + uri);
    }
    
    @Override
    public int update(Uri uri, ContentValues v, String where, String[ ] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsUpdated;
        
        // The selection is a column name, matched against the first argument
        if(where != null){
            where = columnSelection(uri, where);
        }
        
        switch(mUriMatcher.match(uri)) {
            case MAPS_TABLE_ID:
                rowsUpdated = db.update(MAPS_TABLE, v, where, whereArgs);
            break;
            case REF_POINTS_TABLE_ID:
                rowsUpdated = db.update(REF_POINTS_TABLE, v, where, whereArgs);
            break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the table URI are notified even when no row matched the selection.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
     }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
    String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;
        
        // For example, selection "name" with args {"Park"} becomes "name= ?", so only rows whose
        // name equals Park are read; a null selection reads every row of the table.
        if(selection != null){
            selection = columnSelection(uri, selection);
        }
        
        switch(mUriMatcher.match(uri)) {
            case MAPS_TABLE_ID:
                cursor = db.query(MAPS_TABLE, projection, selection, 
                selectionArgs, null, null, sortOrder);
            break;
            case REF_POINTS_TABLE_ID:
                cursor = db.query(REF_POINTS_TABLE, projection, selection, 
                selectionArgs, null, null, sortOrder);
            break;    
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Ties the cursor to the table URI so that notifyChange on that URI, as sent by update and
        // delete, reaches whoever holds it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
     }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsDeleted;
        
        // A null selection is passed through unchanged, so delete then removes every row of the
        // matched table.
        if(selection != null){
            selection = columnSelection(uri, selection);
        }
        
        switch(mUriMatcher.match(uri)) {
            case MAPS_TABLE_ID:
                rowsDeleted = db.delete(MAPS_TABLE, selection, selectionArgs);
            break;
            case REF_POINTS_TABLE_ID:
                rowsDeleted = db.delete(REF_POINTS_TABLE, selection, selectionArgs);
            break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
     }
    
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not implemented because I don't know what it does...");
    }

    /**
     * Turns a bare column name into "column= ?". The column must appear in the matched table's
     * list, so no other SQL text reaches the where clause. The clause has one placeholder, which
     * the first selection argument fills.
     */
    private static String columnSelection(Uri uri, String column) {
        String[] columns;
        switch(mUriMatcher.match(uri)) {
            case MAPS_TABLE_ID:
                columns = MAPS_COLUMNS;
            break;
            case REF_POINTS_TABLE_ID:
                columns = REF_POINTS_COLUMNS;
            break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // For example, "notes" against the ref_points URI throws Unknown column, because only the
        // maps list contains it.
        if(!Arrays.asList(columns).contains(column)){
            throw new IllegalArgumentException("Unknown column: " + column);
        }
        return column + "= ?";
    }

        
    private static class DatabaseHelper extends SQLiteOpenHelper {
    
        DatabaseHelper(Context context) {
            // Passing null as the cursor factory gives default cursors. The version is 1, so
            // onUpgrade runs only once this constant is raised above the version stored in the
            // file.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("MyMaps", CREATE_MAP_TABLE + CREATE_POINTS_TABLE);
            // The maps table is created before the points table; both run within the open helper's
            // transaction, so a failure here leaves neither table.
            db.execSQL(CREATE_MAP_TABLE);
            db.execSQL(CREATE_POINTS_TABLE);
        }
    
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MyMaps", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Upgrading discards every map and reference point, then rebuilds empty tables through
            // onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + MAPS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + REF_POINTS_TABLE);
            onCreate(db);
        }
    }

}
