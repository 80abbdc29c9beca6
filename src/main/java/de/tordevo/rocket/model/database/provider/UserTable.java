/*
 * Defines the user table, which holds a row per _id with customer type, session and account
 * identifiers, and the related passwords. It exposes create, version-driven upgrade and reset,
 * plus a qualified-column helper and a content URI. The only migration step is the creation of the
 * whole table at version 2. Because create uses IF NOT EXISTS, repeating that step is harmless.
 */
package de.tordevo.rocket.model.database.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.tordevo.rocket.R;

public class UserTable extends Table implements BaseColumns {

    public void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS user (" +
                "_id TEXT PRIMARY KEY, " +
                "customerType TEXT, " +
                "sid TEXT, " +
                "userId TEXT, " +
                "userPassword TEXT, " +
                "ghostId TEXT, " +
                "ghostPassword TEXT " +
                ");");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps for migrating each version to the next.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // An upgrade only creates the table if the range includes version 2. For example, an
            // upgrade from 1 to 5 creates it, while one from 2 to 5 does nothing here.
            switch (i) {
                case 2:
                    create(db);
                    break;
            }
        }
    }

    /**
     * Both version numbers are ignored, and all rows are dropped.
     */
    public void reset(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop this table.
        db.execSQL("DROP TABLE IF EXISTS user");
        // Rebuild it from scratch.
        create(db);
    }

    /**
     * qualifyColumn("sid") returns "user.sid".
     */
    public static String qualifyColumn(String columnName) {
        return "user." + columnName;
    }

    /**
     * Returns a content URI for this table.
     */
    public static Uri getContentUri(Context context) {
        return buildUri(context, "user");
    }

    private static Uri buildUri(Context context, String table) {
        return Uri.withAppendedPath(
                Uri.parse("content://" + context.getString(R.string.provider_authority)),
                table);
    }
}
