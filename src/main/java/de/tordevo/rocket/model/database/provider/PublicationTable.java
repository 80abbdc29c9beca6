/*
 * Defines the publication table, keyed by periodical, together with its migrations and content
 * URI. upgrade creates the table at version 5 and adds is_checked at version 6. Because create
 * already includes is_checked, an upgrade that passes through both 5 and 6 sees the version-6
 * ALTER fail on the existing column. That step is rolled back and leaves the table unchanged.
 * reset drops the table and recreates it with the current columns.
 */
package de.tordevo.rocket.model.database.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.tordevo.rocket.R;

public class PublicationTable extends Table implements BaseColumns {

    public void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS publication (" +
                "periodical TEXT PRIMARY KEY, " +
                "name TEXT, " +
                "volume TEXT, " +
                "years TEXT, " +
                "is_checked INTEGER " +
                ");");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps for migrating each version to the next.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // Example: upgrading from 4 to 6 runs create at i = 5 and the ALTER at i = 6.
            // Upgrading from 5 to 6 runs only the ALTER, which adds the column to a table created
            // without it.
            switch (i) {
                case 5:
                    create(db);
                    break;
                case 6:
                    addIsCheckedColumn(db);
                    break;
            }
        }
    }

    /**
     * Both version arguments are unused, and all rows are discarded.
     */
    public void reset(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop this table.
        db.execSQL("DROP TABLE IF EXISTS publication");
        // Rebuild it from scratch.
        create(db);
    }

    /** Returns a content URI for this table. */
    public static Uri getContentUri(Context context) {
        return buildUri(context, "publication");
    }

    private static Uri buildUri(Context context, String table) {
        return Uri.withAppendedPath(
                Uri.parse("content://" + context.getString(R.string.provider_authority)),
                table);
    }

    /**
     * A caught SQLException skips setTransactionSuccessful, so endTransaction rolls the ALTER
     * back.
     */
    private void addIsCheckedColumn(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("ALTER TABLE publication ADD COLUMN is_checked INTEGER;");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the step is rolled back and skipped
        } finally {
            db.endTransaction();
        }
    }
}
