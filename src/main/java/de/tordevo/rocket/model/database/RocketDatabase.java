/*
 * Wraps the app's SQLite file: as a SQLiteOpenHelper it hands schema creation, upgrade and
 * downgrade to four table helpers, while its static methods read and write issue, purchase and
 * publication rows through the ContentResolver using each table's content URI. Writes build
 * ContentValues from Article, ArticleLink and Page objects, and some go through insertOrUpdate,
 * which tries an update first and inserts only when no row matched. Reads query with a column
 * projection and map the cursor back with the matching FromCursor method, which sets only fields
 * whose columns are present. Some writes broadcast a local intent so the UI can refresh, and a few
 * run on AsyncTask worker threads instead of the caller's thread.
 */
package de.tordevo.rocket.model.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;

import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleLink;
import de.tordevo.rocket.model.data2.ArticleState;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.data2.TaggedValue;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.database.provider.PublicationTable;
import de.tordevo.rocket.model.database.provider.PurchaseTable;
import de.tordevo.rocket.model.database.provider.UserTable;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;

import java.util.ArrayList;

/**
 * Descendant of a SQLiteOpenHelper used to keep information consistent. Handles database versioning by delegating
 * creation, upgrade and downgrade to the table classes.
 */
public class RocketDatabase extends SQLiteOpenHelper {

	/**
	 * File name handed to SQLiteOpenHelper; a different name would open or create a separate
	 * database file and leave the existing data in the old one.
	 */
	private static final String DATABASE_NAME = "rocket.db3";

	/**
	 * The revision number is used to update in case of database structure changes.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Each table helper owns its own schema; create, upgrade and reset below call them in this
	 * fixed order.
	 */
	private IssuesTable issueTable = new IssuesTable();
	private PurchaseTable issueShopTable = new PurchaseTable();
	private UserTable userTable = new UserTable();
	private PublicationTable periodicalTable = new PublicationTable();

	/**
	 * Constructor assigns database name and revision number.
	 *
	 * @param context
	 */
	public RocketDatabase(final Context context) {
		// A null cursor factory means default cursors; the file is opened on first access, which
		// is when onCreate, onUpgrade or onDowngrade run.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * When creating, turns on foreign keys, then creates the tables.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Foreign key enforcement is a per-connection SQLite setting, so it is switched on here
		// before any table is created on this connection.
		db.execSQL("PRAGMA foreign_keys = ON");

		issueTable.create(db);
		issueShopTable.create(db);
		userTable.create(db);
		periodicalTable.create(db);
	}

	/**
	 * Applies changes upon database upgrade.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Each helper gets both version numbers and decides itself which changes apply; going from
		// 9 to 10, every table sees oldVersion 9 and newVersion 10.
		issueTable.upgrade(db, oldVersion, newVersion);
		issueShopTable.upgrade(db, oldVersion, newVersion);
		userTable.upgrade(db, oldVersion, newVersion);
		periodicalTable.upgrade(db, oldVersion, newVersion);
	}

	/**
	 * Applies changes upon database downgrade.
	 */
	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Downgrades are handed to each table's reset with the same version pair, in the same
		// order as creation.
		issueTable.reset(db, oldVersion, newVersion);
		issueShopTable.reset(db, oldVersion, newVersion);
		userTable.reset(db, oldVersion, newVersion);
		periodicalTable.reset(db, oldVersion, newVersion);
	}

	public static void clearAllTables(final Context context) {
		// The deletes run on an AsyncTask worker thread, so this method returns before the tables
		// are empty and callers cannot assume the rows are gone yet.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AppLog.debug("database initDbTask: doInBackground");

				ContentResolver contentResolver = context.getContentResolver();
				// delete all previous issues
				contentResolver.delete(IssuesTable.getContentUri(context), null, null);
				// Publications and purchases are cleared as well; the user table is left as it is.
				contentResolver.delete(PublicationTable.getContentUri(context), null, null);
				contentResolver.delete(PurchaseTable.getContentUri(context), null, null);

				// Runs only after all three deletes have returned, on the same background thread.
				Backend.loadOffers(context);
				return null;
			}
		}.execute();
	}

	/**
	 * Deletes all issues, then informs on state change.
	 *
	 * @param context
	 */
	public static void deleteAllIssues(final Context context) {

		AppLog.debug("database deleteAllIssues ");

		ContentResolver contentResolver = context.getContentResolver();
		// Runs on the caller's thread, unlike clearAllTables, and the broadcast below is sent only
		// after the delete call returns.
		contentResolver.delete(IssuesTable.getContentUri(context), null, null);

		// notify UI
		Intent intent = new Intent("ACTION_NOTIFY_ISSUE_STATE_UPDATED_IN_DATABASE");
		// Only receivers registered with LocalBroadcastManager for this action string inside the
		// app receive it.
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Sets the progress, size and reading position of one issue back to zero and creates the row
	 * if none exists; issue_id is put into the values so an inserted row gets its key.
	 */
	public static void resetIssue(Context context, String issueId) {
		AppLog.debug("database resetIssue: " + issueId);

		ContentValues values = new ContentValues();
		values.put("progress", 0);
		values.put("size", 0);
		values.put("last_read_digas_id", "0");
		values.put("last_read_scroll_position", 0);

		values.put("issue_id", issueId);

		if (issueId != null) {
			// An id with exactly three underscore-separated parts also fills the key columns, e.g.
			// "abc_2020_05" gives periodical "abc", volume "2020" and issue "05"; another shape
			// such as "abc_2020" leaves them unset.
			String[] parts = issueId.split("_");
			if (parts.length == 3) {
				values.put("periodical", parts[0]);
				values.put("volume", parts[1]);
				values.put("issue", parts[2]);
			}
		}
		// The internal flag is false, so the issue-state broadcast is sent after the write.
		insertOrUpdate(context, IssuesTable.getContentUri(context),
			values, "issue_id = ?", new String[]{issueId}, false);
	}

	/**
	 * Returns the issue_id of the first row flagged current_issue = 1, or null when no row is
	 * flagged or the query yields no cursor.
	 */
	public static String getCurrentIssueId(Context context) {
		AppLog.debug("database getLastCurrent");
		String result = null;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(IssuesTable.getContentUri(context), new String[]{"issue_id"},
			"current_issue = ?", new String[]{"1"}, null);

		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			result = cursor.getString(cursor.getColumnIndex("issue_id"));
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	public static void setCurrentIssue(Context context, String issueId) {
		ContentResolver cr = context.getContentResolver();
		ContentValues issueUpdate = new ContentValues();

		// remove curent for all && set current for chosen issue
		issueUpdate.putNull("current_issue");
		cr.update(IssuesTable.getContentUri(context), issueUpdate, null, null);
		issueUpdate.clear();

		// Second update: if issueId matches no row, the first update has still cleared the flag
		// everywhere, so getCurrentIssueId then returns null.
		issueUpdate.put("current_issue", 1);
		cr.update(IssuesTable.getContentUri(context), issueUpdate, "issue_id = ?", new String[]{issueId});
	}

	/**
	 * Updates content based on the given uri with values, inserts them if nothing was updated, and notifies listeners of
	 * changes to issue data unless the call is internal.
	 */
	public static void insertOrUpdate(final Context context, final Uri uri, final ContentValues values, final String updateSelection, final String[] selectionArgs, boolean bInternal) {
		AppLog.debug("database insertOrUpdate: " + values);

		ContentResolver resolver = context.getContentResolver();
		// if not updated, insert
		if (resolver.update(uri, values, updateSelection, selectionArgs) == 0) {
			// Reached only when the update touched zero rows; the inserted row holds just the
			// given values, so the selection's key columns must also be in values for the new row
			// to match the same selection next time.
			resolver.insert(uri, values);
		}

		// insertIssueShops passes true, so writing its purchase rows sends no broadcast.
		if (!bInternal) {
			// notify UI
			Intent intent = new Intent("ACTION_NOTIFY_ISSUE_STATE_UPDATED_IN_DATABASE");
			android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	public static void insertIssueShops(Context context, Article issue) {
		// A null or empty link list writes nothing.
		if ((issue.getArticleLinks() != null) && (issue.getArticleLinks().size() > 0)) {
			for (ArticleLink shop : issue.getArticleLinks()) {
				ContentValues values = new ContentValues();
				values.put("issue_id", issue.getKey());
				values.put("shop", shop.getTitle());
				values.put("sku", shop.getUrl());
				// Rows are keyed by issue and shop title, so a second link with the same title for
				// the same issue updates the first row instead of adding one; the link URL is
				// stored in the sku column.
				insertOrUpdate(context, PurchaseTable.getContentUri(context),
					values, "issue_id = ? AND shop = ?", new String[]{issue.getKey(), shop.getTitle()}, true);
			}
		}
	}

	/**
	 * {@link ContentValues} represent *just one* row from table.
	 */
	public static ContentValues issueToValues(final Article issue) {
		final ContentValues values = new ContentValues();

		// insert basic fields
		values.put("issue_id", issue.getKey());
		values.put("periodical", issue.getPublication());
		values.put("volume", issue.getYear());
		values.put("issue", issue.getIssueNumber());
		values.put("alias_issue", issue.getAliasIssue());
		values.put("alias_issuename", issue.getAliasIssueName());
		values.put("alias_volume", issue.getAliasVolume());
		values.put("alias_name", issue.getAliasName());
		values.put("filesize", issue.getFileSize());
		// Without a release date the date key is left out, so an update through insertOrUpdate
		// keeps the stored date instead of overwriting it with null.
		if (issue.getReleaseDate() != null) {
			values.put("date", DataUtils.formatDate(issue.getReleaseDate()));
		}
		values.put("title", issue.getHeadline());
		values.put("subtitle", issue.getSubtitle());

		// insert purchase data
		values.put("price", issue.getPrice());
		values.put("currency", issue.getCurrency());

		// Cover video columns are likewise omitted when there is no cover video; the audio flag is
		// stored in animated_cover_mutable.
		if (issue.getCoverVideo()!=null){
			values.put("animated_cover_url", issue.getCoverVideo().getUrl());
			values.put("animated_cover_mutable", issue.getCoverVideo().isAudio());
			values.put("animated_cover_loop", issue.getCoverVideo().isLoop());
		}

		return values;
	}

	/**
	 * Constructs an {@link Article} from the cursor pointing to a database entry.
	 */
	public static Article issueFromCursor(final Cursor cursor) {
		final Article issue = new Article();

		// Each column is read only when it is part of the cursor's projection (index > -1), so
		// fields for absent columns keep the values a new Article has.
		int columnIndex = -1;

		// read basic columns
		columnIndex = cursor.getColumnIndex("issue_id");
		if (columnIndex > -1) {
			issue.setKey(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("periodical");
		if (columnIndex > -1) {
			issue.setPublication(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("issue");
		if (columnIndex > -1) {
			issue.setIssueNumber(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("volume");
		if (columnIndex > -1) {
			issue.setYear(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("alias_issue");
		if (columnIndex > -1) {
			issue.setAliasIssue(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("alias_volume");
		if (columnIndex > -1) {
			issue.setAliasVolume(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("alias_issuename");
		if (columnIndex > -1) {
			issue.setAliasIssueName(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("progress");
		if (columnIndex > -1) {
			issue.setProgress(cursor.getInt(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("size");
		if (columnIndex > -1) {
			issue.setSize(cursor.getInt(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("date");
		if (columnIndex > -1) {
			// parseDate receives the text formatDate stored in issueToValues, so both must agree
			// on the format.
			issue.setReleaseDate(DataUtils.parseDate(cursor.getString(columnIndex)));
		}

		columnIndex = cursor.getColumnIndex("price");
		if (columnIndex > -1) {
			issue.setPrice(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("currency");
		if (columnIndex > -1) {
			issue.setCurrency(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("animated_cover_url");
		if (columnIndex > -1) {
			String property = cursor.getString(columnIndex);
			// The cover video object is created the first time any of the three video columns is
			// present, so a projection without them leaves the cover video null.
			if (issue.getCoverVideo() == null) {
				issue.setCoverVideo(new ArticleState());
			}
			issue.getCoverVideo().setUrl(property);
		}

		columnIndex = cursor.getColumnIndex("animated_cover_loop");
		if (columnIndex > -1) {
			if (issue.getCoverVideo() == null) {
				issue.setCoverVideo(new ArticleState());
			}
			String isLoop = cursor.getString(columnIndex);
			if (isLoop != null) {
				// Only the text "1" sets true; a null column leaves the flag as the new
				// ArticleState has it. The audio flag below follows the same rule.
				issue.getCoverVideo().setLoop(isLoop.equals("1"));
			}
		}

		columnIndex = cursor.getColumnIndex("animated_cover_mutable");
		if (columnIndex > -1) {
			if (issue.getCoverVideo() == null) {
				issue.setCoverVideo(new ArticleState());
			}
			String isAudio = cursor.getString(columnIndex);
			if (isAudio != null) {
				issue.getCoverVideo().setAudio(isAudio.equals("1"));
			}
		}

		return issue;
	}

	public static Article getIssue(Context context, String issueId) {
		final Article issue;
		// The projection leaves out date, title, subtitle, alias name and file size, so the
		// returned Article carries no release date or headline.
		Cursor cursor = context.getContentResolver().query(IssuesTable.getContentUri(context),
			new String[]{"issue_id", "periodical", "issue", "volume", "progress",
				"size", "alias_issuename", "alias_issue", "alias_volume",
				"price", "currency",
				"animated_cover_url", "animated_cover_loop", "animated_cover_mutable"},
			"issue_id = ?", new String[]{issueId}, null);

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			issue = issueFromCursor(cursor);
			// Shop links come from a second query; getIssueShops returns null when the issue has
			// no purchase rows, so the article's links can be null.
			issue.setArticleLinks(getIssueShops(context, issueId));
			cursor.close();
		} else {
			if (cursor != null) cursor.close();
			// No matching row or no cursor gives null.
			issue = null;
		}
		AppLog.debug("getIssueInformationFromDatabase issueId: " + issueId + " issue: " + issue);
		if (issue != null) AppLog.debug("getIssueInformationFromDatabase issue periodical: " + issue.getPublication() + " volume: " + issue.getYear() + " issue: " + issue.getIssueNumber());
		return issue;
	}

	/**
	 * Checks if the issue is in progress state, i.e. its progress is at least 0 and below 100.
	 */
	public static boolean isIssueInProgress(final Context context, final String issueId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(IssuesTable.getContentUri(context), new String[]{"progress"},
			"issue_id = ? AND progress >= ? AND progress < ?",
			new String[]{issueId, "0", "100"}, null);

		// Example: progress 0 or 99 gives true, while progress 100 or no row for the id gives
		// false.
		boolean result = false;
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				result = true;
			}

			cursor.close();
		}
		return result;
	}

	/**
	 * Constructs an {@link ArticleLink} from the cursor pointing to a database entry.
	 */
	public static ArticleLink shopFromCursor(final Cursor cursor) {
		final ArticleLink shop = new ArticleLink();
		int columnIndex = -1;

		// Purchase columns map onto ArticleLink fields: shop to title, sku to URL, status to sort
		// order and receipt to image URL.
		columnIndex = cursor.getColumnIndex("shop");
		if (columnIndex > -1) {
			shop.setTitle(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("sku");
		if (columnIndex > -1) {
			shop.setUrl(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("status");
		if (columnIndex > -1) {
			shop.setSortOrder(cursor.getInt(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("receipt");
		if (columnIndex > -1) {
			shop.setImageUrl(cursor.getString(columnIndex));
		}

		return shop;
	}

	public static ArrayList<ArticleLink> getIssueShops(Context context, String issueId) {
		final ArrayList<ArticleLink> result;

		Cursor cursor = context.getContentResolver().query(PurchaseTable.getContentUri(context),
			new String[]{"shop", "sku", "status", "receipt"},
			"issue_id = ? ", new String[]{issueId}, null);

		// Returns null, not an empty list, when the issue has no purchase rows; otherwise one
		// ArticleLink per row in cursor order.
		if ((cursor != null) && (cursor.getCount() != 0)) {
			result = new ArrayList<ArticleLink>();
			// A fresh cursor sits before the first row, so moveToNext starts with row one.
			while (cursor.moveToNext()) {
				result.add(shopFromCursor(cursor));
			}
			cursor.close();
		} else {
			if (cursor != null) cursor.close();
			result = null;
		}

		return result;
	}

	/**
	 * {@link ContentValues} represent *just one* row from table.
	 */
	public static ContentValues subscriptionToValues(final Page subscription) {
		ContentValues values = new ContentValues();

		values.put("periodical", subscription.getPeriodical());
		values.put("name", subscription.getName());
		values.put("volume", subscription.getVolume());
		// Years are joined into one column and split back by DataUtils in subscriptionFromCursor,
		// so both sides must use the same format.
		values.put("years", DataUtils.join(subscription.getYears()));
		// Visibility is stored as 1 or 0 and read back in subscriptionFromCursor, where any
		// non-zero value means visible.
		values.put("is_checked", subscription.isVisible() ? 1 : 0);
		return values;
	}

	/**
	 * Constructs a {@link Page} from the cursor pointing to a database entry.
	 */
	public static Page subscriptionFromCursor(final Cursor cursor) {
		final Page subscription = new Page();

		// Same pattern as issueFromCursor: a column missing from the projection leaves that field
		// of the new Page unset.
		if (cursor.getColumnIndex("periodical") > -1) {
			subscription.setPeriodical(cursor.getString(cursor.getColumnIndex("periodical")));
		}

		if (cursor.getColumnIndex("name") > -1) {
			subscription.setName(cursor.getString(cursor.getColumnIndex("name")));
		}

		if (cursor.getColumnIndex("volume") > -1) {
			subscription.setVolume(cursor.getString(cursor.getColumnIndex("volume")));
		}

		if (cursor.getColumnIndex("years") > -1){
			subscription.setYears(DataUtils.split(cursor.getString(cursor.getColumnIndex("years"))));
		}

		if (cursor.getColumnIndex("is_checked") > -1){
			subscription.setVisible(cursor.getInt(cursor.getColumnIndex("is_checked"))!=0);
		}

		return subscription;
	}

	/**
	 * Reads and constructs subscriptions from the database.
	 */
	public static ArrayList<Page> getSubscriptions(final Context context) {
		// Always returns a list, empty when there are no rows or no cursor, unlike getIssueShops.
		final ArrayList<Page> subscriptions = new ArrayList<Page>();

		// No selection, so every publication row is read.
		Cursor rs = context.getContentResolver().query(PublicationTable.getContentUri(context),
			new String[]{"periodical", "name", "volume", "years", "is_checked"},
			null, null, null);

		if (rs != null && rs.getCount() != 0) {
			while (rs.moveToNext()) {
				subscriptions.add(subscriptionFromCursor(rs));
			}
			rs.close();
		} else if (rs != null) {
			rs.close();
		}

		return subscriptions;
	}

	public static void updateLastOpened(final Context context, final String issueId, final long lastOpened) {

		// Runs on the thread pool executor, so it may run in parallel with other background tasks
		// and the method returns before the write.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				final ContentResolver contentResolver = context.getContentResolver();
				final ContentValues values = new ContentValues();

				values.put("last_opened", lastOpened);

				// Update only: if no row has this issue_id, nothing is written.
				contentResolver.update(IssuesTable.getContentUri(context),
					values,
					"issue_id = ? ",
					new String[]{issueId});
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void updateReadPosition(final Context context, final String issueId, final String digasId, final float scrollPos) {

		// Same pattern as updateLastOpened; the float scroll position is stored next to
		// last_read_digas_id, and a missing row means nothing is written.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				final ContentResolver contentResolver = context.getContentResolver();
				final ContentValues values = new ContentValues();

				values.put("last_read_digas_id", digasId);
				values.put("last_read_scroll_position", scrollPos);

				contentResolver.update(IssuesTable.getContentUri(context),
					values,
					"issue_id = ? ",
					new String[]{issueId});
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static TaggedValue getReadState(final Context context, final String issueId){
		TaggedValue result = null;
		Cursor cursor = context.getContentResolver()
			.query(IssuesTable.getContentUri(context),
		new String[] {"issue_id", "last_read_digas_id", "last_read_scroll_position"},
		"issue_id = ? ",
		new String[]{issueId}, null);

		if ((cursor != null) && (cursor.getCount() != 0)) {
			// moveToNext on a new cursor lands on the first row, and only that row is read; no row
			// or no cursor returns null.
			cursor.moveToNext();
			result = readStateFromCursor(cursor);
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Fills key from issue_id, value from last_read_digas_id and scrollPosition from the scroll
	 * column, skipping any column not in the projection.
	 */
	public static TaggedValue readStateFromCursor(Cursor cursor){
		TaggedValue result = new TaggedValue();
		int index = cursor.getColumnIndex("issue_id");
		if (index>-1) {
			result.key = cursor.getString(index);
		}
		index = cursor.getColumnIndex("last_read_digas_id");
		if (index>-1) {
			result.value = cursor.getString(index);
		}
		index = cursor.getColumnIndex("last_read_scroll_position");
		if (index>-1) {
			result.scrollPosition = cursor.getFloat(index);
		}
		return result;
	}

	public static void clearBoughtFlags(Context context){
		ContentValues values = new ContentValues();
		values.put("bought", false);
		// No selection, so every issue row gets bought set to false; the updated row count is
		// ignored and no broadcast is sent.
		context.getContentResolver().update(IssuesTable.getContentUri(context), values, null, null);
	}
}
