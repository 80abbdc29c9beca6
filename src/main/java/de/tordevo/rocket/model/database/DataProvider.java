/*
 * Exposes the four app tables (issues, user, publication, purchase) as a content provider over the
 * RocketDatabase helper. A URI whose path is exactly a table name, under the authority read from
 * resources, is matched to codes 1 to 4. query, insert, update and delete each switch on that code
 * to pick the table, and throw IllegalArgumentException for any other URI. After a write the
 * provider notifies observers of the URI. Cursors from query are registered on the same URI, so
 * they see those changes. getType throws for every URI.
 */
package de.tordevo.rocket.model.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.database.provider.PublicationTable;
import de.tordevo.rocket.model.database.provider.PurchaseTable;
import de.tordevo.rocket.model.database.provider.UserTable;
import de.tordevo.rocket.model.util.AppLog;

import java.util.Arrays;
import java.util.HashMap;

public class DataProvider extends ContentProvider {

    /**
     * Static and built only in onCreate; the case numbers in every switch must match the codes
     * added there.
     */
    private static UriMatcher uriMatcher;
    /**
     * Each map lists the columns that query callers may request for one table, keyed by the name
     * the caller uses.
     */
    private static final HashMap<String, String> issueProjectionMap;
    private static final HashMap<String, String> userProjectionMap;
    private static final HashMap<String, String> publicationProjectionMap;
    private static final HashMap<String, String> purchaseProjectionMap;
    private RocketDatabase dbHelper;
    private ContentResolver resolver;

    
    static {
        // Maps the issue columns; the issue ID is qualified with the table name.
        issueProjectionMap = new HashMap<>();
        issueProjectionMap.put("issue_id", IssuesTable.qualifyColumn("issue_id"));
        issueProjectionMap.put("periodical", "periodical");
        issueProjectionMap.put("issue", "issue");
        issueProjectionMap.put("volume", "volume");
        issueProjectionMap.put("alias_issue", "alias_issue");
        issueProjectionMap.put("alias_issuename", "alias_issuename");
        issueProjectionMap.put("alias_volume", "alias_volume");
        issueProjectionMap.put("alias_name", "alias_name");
        issueProjectionMap.put("title", "title");
        issueProjectionMap.put("subtitle", "subtitle");
        issueProjectionMap.put("filesize", "filesize");
        issueProjectionMap.put("date", "date");
        issueProjectionMap.put("favourites", "favourites");
        issueProjectionMap.put("progress", "progress");
        issueProjectionMap.put("size", "size");
        issueProjectionMap.put("animated_cover_url", "animated_cover_url");
        issueProjectionMap.put("animated_cover_mutable", "animated_cover_mutable");
        issueProjectionMap.put("animated_cover_loop", "animated_cover_loop");
        issueProjectionMap.put("current_issue", "current_issue");
        issueProjectionMap.put("bought", "bought");
        issueProjectionMap.put("price", "price");
        issueProjectionMap.put("currency", "currency");
        issueProjectionMap.put("last_opened", "last_opened");
        issueProjectionMap.put("last_read_digas_id", "last_read_digas_id");
        issueProjectionMap.put("last_read_scroll_position", "last_read_scroll_position");

        // "_count" is listed so callers can request that column name through the user table.
        userProjectionMap = new HashMap<>();
        userProjectionMap.put("_id", "_id");
        userProjectionMap.put("customerType", "customerType");
        userProjectionMap.put("sid", "sid");
        userProjectionMap.put("userId", "userId");
        userProjectionMap.put("userPassword", "userPassword");
        userProjectionMap.put("ghostId", "ghostId");
        userProjectionMap.put("ghostPassword", "ghostPassword");
        userProjectionMap.put("_count", "_count");

        publicationProjectionMap = new HashMap<>();
        publicationProjectionMap.put("periodical", "periodical");
        publicationProjectionMap.put("name", "name");
        publicationProjectionMap.put("volume", "volume");
        publicationProjectionMap.put("years", "years");
        publicationProjectionMap.put("is_checked", "is_checked");
        publicationProjectionMap.put("_count", "_count");
        
        purchaseProjectionMap = new HashMap<>();
        purchaseProjectionMap.put("issue_id", "issue_id");
        purchaseProjectionMap.put("shop", "shop");
        purchaseProjectionMap.put("sku", "sku");
        purchaseProjectionMap.put("status", "status");
        purchaseProjectionMap.put("receipt", "receipt");
  
    }

    @Override
    public boolean onCreate() {
        // The helper is created even without a context; onCreate then returns false and the URI
        // matcher stays unbuilt.
        dbHelper = new RocketDatabase(getContext());
        if (getContext() != null) {
            buildUriMatcher(getContext().getString(R.string.provider_authority));
            resolver = getContext().getContentResolver();
            return true;
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        AppLog.debug("database query: uri=" + uri + " projection=" + Arrays.toString(projection)
                + " selection=[" + selection + "]"
                + " args=" + Arrays.toString(selectionArgs)
                + " order=[" + sortOrder + "]");
        Cursor c;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        // The projection map makes the builder translate requested columns; a null projection
        // selects every value in the map.
        switch (uriMatcher.match(uri)) {
            case 3:
                builder.setTables("publication");

                builder.setProjectionMap(publicationProjectionMap);
                break;
            case 2:
                builder.setTables("user");

                builder.setProjectionMap(userProjectionMap);
                break;
            case 1:
                builder.setTables("issues");

                builder.setProjectionMap(issueProjectionMap);
                break;
            case 4:
                builder.setTables("purchase");

                builder.setProjectionMap(purchaseProjectionMap);
                break;
            default:

                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db != null) {
            // No group-by or having clause is passed, only the caller's selection, arguments and
            // sort order.
            c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            // Without a database the caller gets a null cursor instead of an exception.
            c = null;
        }

        if (c != null) {
            // Registers the cursor on the request URI, which the write methods notify, so open
            // cursors learn of changes.
            c.setNotificationUri(resolver, uri);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        AppLog.debug("getType: uri=" + uri);
        // No case matches, so every URI, known or not, ends in IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        AppLog.debug("database insert: uri=" + uri
                + " initialValues=[" + (initialValues != null ? initialValues.keySet() : null) + "]");
        long rowId;
        String table;
        Uri returnUri;

        // The returned URI comes from the table class, not from the incoming URI; only the
        // notification uses the incoming one.
        switch (uriMatcher.match(uri)) {
            case 3:
                table = "publication";
                returnUri = PublicationTable.getContentUri(getContext());
                break;
            case 2:
                table = "user";
                returnUri = UserTable.getContentUri(getContext());
                break;
            case 1:
                table = "issues";
                returnUri = IssuesTable.getContentUri(getContext());
                break;
            case 4:
                table = "purchase";
                returnUri = PurchaseTable.getContentUri(getContext());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        ContentValues values;

        if (initialValues != null) {
            // The incoming values are copied into a new ContentValues before insert, so that
            // object is never passed to the database.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db != null) {
            // SQLiteDatabase.insert returns -1 on failure; together with the 0 set when there is
            // no database, both fail the rowId > 0 test below.
            rowId = db.insert(table, null, values);
        } else {
            rowId = 0;
        }

        if (rowId > 0) {

            resolver.notifyChange(uri, null);

            // For example, row 7 in issues gives the issues content URI with "/7" appended.
            return ContentUris.withAppendedId(returnUri, rowId);
        }
        // Reached on every failed insert, so callers get an exception rather than a null URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AppLog.debug("database delete: uri=" + uri
                + " selection=[" + selection + "]"
                + " args=" + Arrays.toString(selectionArgs));

        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db != null) {
            // The URI is only matched once a database is open, so with no database an unknown URI
            // returns 0 instead of throwing.
            switch (uriMatcher.match(uri)) {
                case 3:

                    // A null selection passed to SQLiteDatabase.delete removes every row of the
                    // table, and the count reflects that.
                    count = db.delete(
                            "publication",                 // The database table name.
                            selection,                     // The incoming where clause column names.
                            selectionArgs                  // The incoming where clause values.
                    );
                    break;

                case 2:

                    count = db.delete(
                            "user",                        // The database table name.
                            selection,                     // The incoming where clause column names.
                            selectionArgs                  // The incoming where clause values.
                    );
                    break;

                case 1:
                    count = db.delete(
                            "issues",                      // The database table name.
                            selection,                     // The incoming where clause column names.
                            selectionArgs                  // The incoming where clause values.
                    );
                    break;

                case 4:

                    count = db.delete(
                            "purchase",                    // The database table name.
                            selection,                     // The incoming where clause column names.
                            selectionArgs                  // The incoming where clause values.
                    );
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);

            }
        } else {
            count = 0;
        }

        // Observers are notified even when nothing was deleted or no database was open.
        resolver.notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // values.keySet() is called before anything else, so values must not be null here.
        AppLog.debug("database update: uri=" + uri
                + " values=[" + values.keySet() + "]"
                + " selection=[" + selection + "]"
                + " args=" + Arrays.toString(selectionArgs));

        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db != null) {

            switch (uriMatcher.match(uri)) {
                case 3:

                    // SQLiteDatabase.update returns the number of rows changed; AccountStore uses
                    // a 0 here to decide to insert instead.
                    count = db.update(
                            "publication",                 // The database table name
                            values,                        // A map of column names, and the values to use to update
                            // the columns.
                            selection,                     // The where clause column names.
                            selectionArgs                  // The where clause column values to select on.
                    );
                    break;
                case 2:

                    count = db.update(
                            "user",                        // The database table name
                            values,                        // A map of column names, and the values to use to update
                            // the columns.
                            selection,                     // The where clause column names.
                            selectionArgs                  // The where clause column values to select on.
                    );
                    break;

                case 1:
                    count = db.update(
                            "issues",                      // The database table name
                            values,                        // A map of column names, and the values to use to update the columns.
                            selection,                     // The where clause column names.
                            selectionArgs                  // The where clause column values to select on.
                    );
                    break;

                case 4:

                    count = db.update(
                            "purchase",                    // The database table name
                            values,                        // A map of column names, and the values to use to update the columns.
                            selection,                     // The where clause column names.
                            selectionArgs                  // The where clause column values to select on.
                    );
                    break;

                default:

                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } else {
            count = 0;
        }

        // As in delete, the notification is sent whatever the count.
        resolver.notifyChange(uri, null);
        return count;
    }

    private void buildUriMatcher(String authority) {
        // NO_MATCH (-1) is the result for any URI not added below, which the switches send to
        // their default branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Paths match exactly, so a URI such as issues/5 is not matched and is rejected as
        // unknown.
        uriMatcher.addURI(authority, "issues", 1);
        uriMatcher.addURI(authority, "user", 2);
        uriMatcher.addURI(authority, "publication", 3);
        uriMatcher.addURI(authority, "purchase", 4);
    }

}
