/*
 * Defines the purchase table, which records per issue and shop the SKU, a status, a receipt and a
 * user. Rows are unique per (issue_id, shop), and issue_id references issues.issue_id. upgrade
 * creates the table at version 7 and adds user at version 10. Because create already includes
 * user, a path through both versions gets a failing ALTER at 10, which is rolled back and skipped.
 */
package de.tordevo.rocket.model.database.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.tordevo.rocket.R;

public class PurchaseTable extends Table implements BaseColumns {

    public void create(SQLiteDatabase db) {
        // The composite primary key allows one row per issue and shop, so the same issue can
        // appear once for each shop. status starts at -1 when no value is given.
        db.execSQL("CREATE TABLE IF NOT EXISTS purchase (" +
                "issue_id TEXT REFERENCES " +
                "issues (issue_id) ON DELETE SET DEFAULT, "
                + "shop TEXT, "
                + "sku TEXT, "
                + "status INTEGER DEFAULT -1, "
                + "receipt TEXT, "
                + "user TEXT, "
                + "PRIMARY KEY (issue_id, shop) "
                + ");"
        );
        // The index covers queries that filter by shop, or by shop and status. IF NOT EXISTS lets
        // create run again on an existing table without error.
        db.execSQL("CREATE INDEX IF NOT EXISTS shop_status ON purchase(shop, status);");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps for migrating each version to the next.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // Example: from 6 to 10, create runs at i = 7 and addUserColumn at i = 10. From 7 to
            // 10, only the ALTER runs.
            switch (i) {
                case 7:
                    create(db);
                    break;
                case 10:
                    addUserColumn(db);
                    break;
            }
        }
    }

    public void reset(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop this table.
        db.execSQL("DROP TABLE IF EXISTS purchase");
        // Rebuild it from scratch.
        create(db);
    }

    /**
     * Returns a content URI for this table.
     */
    public static Uri getContentUri(Context context) {
        return buildUri(context, "purchase");
    }

    private static Uri buildUri(Context context, String table) {
        return Uri.withAppendedPath(
                Uri.parse("content://" + context.getString(R.string.provider_authority)),
                table);
    }

    /**
     * endTransaction in finally commits only when setTransactionSuccessful was reached, so a
     * failed ALTER leaves the table unchanged.
     */
    private void addUserColumn(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("ALTER TABLE purchase ADD COLUMN user TEXT;");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the step is rolled back and skipped
        } finally {
            db.endTransaction();
        }
    }
}
