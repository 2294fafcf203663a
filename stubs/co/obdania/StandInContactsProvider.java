/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Android's own system app
 * serves on a phone and Robolectric lacks. It keeps a contacts and a data table in an in-memory SQLite database, so
 * the module's projections, selections, arguments and sort orders run for real.
 */
package co.obdania;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class StandInContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        return true;
    }

    /** contacts/filter/<text> gives the contacts with a word of their display name starting with the text. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && "filter".equals(path.get(1))) {
            String text = uri.getLastPathSegment();
            selection = DatabaseUtils.concatenateWhere(selection, "display_name LIKE ? OR display_name LIKE ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{text + "%", "% " + text + "%"});
        }
        return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        // getType, delete and update throw in this stub, unlike the device's contacts provider,
        // which serves them.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
