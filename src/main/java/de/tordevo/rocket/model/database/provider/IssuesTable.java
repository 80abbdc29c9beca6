/*
 * Defines the SQLite schema of the issues table and brings it up to date. create builds the full
 * current column set; upgrade replays, in order, the column additions for every schema version
 * after oldVersion up to and including newVersion; reset drops the table and rebuilds it. Each
 * add-column helper runs in its own transaction and catches SQLException, so a failing ALTER, for
 * instance on a column that already exists, is rolled back without stopping later steps. Static
 * helpers give a table-qualified column name and the table's content URI, built from the
 * provider_authority string resource.
 */
package de.tordevo.rocket.model.database.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.tordevo.rocket.R;

public class IssuesTable extends Table {

    public void create(SQLiteDatabase db) {
        // IF NOT EXISTS makes this a no-op on an existing table, so an older table keeps its old
        // columns and depends on upgrade to add the missing ones. The columns that upgrade adds
        // are also listed here, so a freshly created table already matches a fully upgraded one.
        db.execSQL("CREATE TABLE IF NOT EXISTS issues (" +
                "issue_id TEXT PRIMARY KEY, " +
                "periodical TEXT, " +
                "volume TEXT, " +
                "issue TEXT, " +
                "alias_issue TEXT, " +
                "alias_issuename TEXT, " +
                "alias_name TEXT, " +
                "alias_volume TEXT, " +
                "animated_cover_url TEXT, " +
                "animated_cover_mutable TEXT, " +
                "animated_cover_loop TEXT, " +
                "date TEXT, " +
                "filesize INTEGER, " +
                "is_demo BOOLEAN, " +
                "last_read_digas_id TEXT, " +
                "subtitle TEXT, " +
                "title TEXT, " +
                "progress INTEGER, " +
                "size INTEGER, " +
                "favourites TEXT, " +
                "current_issue INTEGER, " +
                "bought INTEGER, " +
                "price TEXT, " +
                "currency TEXT, " +
                "last_opened INTEGER, " +
                "last_read_scroll_position FLOAT " +
                ");");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Example: oldVersion 6 and newVersion 9 give i = 7, 8, 9, which add price and currency,
        // then last_opened, then last_read_scroll_position. Versions without a case, such as 5 or
        // 6, leave this table unchanged. If oldVersion is not below newVersion, the loop does
        // nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i) {
                case 3:
                    addCurrentIssueColumn(db);
                    break;
                case 4:
                    addBoughtColumn(db);
                    break;
                case 7:
                    addPriceAndCurrencyColumns(db);
                    break;
                case 8:
                    addLastOpenedColumn(db);
                    break;
                case 9:
                    addLastReadScrollPositionColumn(db);
                    break;
            }
        }
    }

    /**
     * The version arguments are ignored, and every stored row is lost.
     */
    public void reset(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop this table.

        db.execSQL("DROP TABLE IF EXISTS issues");

        // Rebuild it from scratch.

        create(db);
    }

    /**
     * For example, qualifyColumn("title") returns "issues.title". This is needed where a query
     * spans tables that share a column name, such as issue_id, which purchase also has.
     */
    public static String qualifyColumn(String columnName) {
        return "issues." + columnName;
    }

    /** Returns a content URI for this table. */
    public static Uri getContentUri(Context context) {
        return buildUri(context, "issues");
    }

    private static Uri buildUri(Context context, String table) {
        return Uri.withAppendedPath(
                Uri.parse("content://" + context.getString(R.string.provider_authority)),
                table);
    }

    /**
     * setTransactionSuccessful is reached only if execSQL succeeds. endTransaction then commits,
     * or rolls back after a caught failure.
     */
    private void addCurrentIssueColumn(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("ALTER TABLE issues ADD COLUMN current_issue INTEGER;");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the step is rolled back and skipped
        } finally {
            db.endTransaction();
        }
    }

    private void addBoughtColumn(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("ALTER TABLE issues ADD COLUMN bought INTEGER;");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the step is rolled back and skipped
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both columns share one transaction. If the second ALTER fails, the first is rolled back too,
     * so price and currency are added together or not at all.
     */
    private void addPriceAndCurrencyColumns(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("ALTER TABLE issues ADD COLUMN price TEXT;");
            db.execSQL("ALTER TABLE issues ADD COLUMN currency TEXT;");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the step is rolled back and skipped
        } finally {
            db.endTransaction();
        }
    }

    private void addLastOpenedColumn(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("ALTER TABLE issues ADD COLUMN last_opened INTEGER;");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the step is rolled back and skipped
        } finally {
            db.endTransaction();
        }
    }

    private void addLastReadScrollPositionColumn(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("ALTER TABLE issues ADD COLUMN last_read_scroll_position FLOAT;");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the step is rolled back and skipped
        } finally {
            db.endTransaction();
        }
    }
}
