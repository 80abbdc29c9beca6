/*
 * IntentService that stores an array of Article objects from its intent in the issues table, along
 * with each issue's shops. When done, it sends the local broadcast
 * "ACTION_ISSUE_ARCHIVE_FILTER_UPDATE". IntentService handles intents one at a time on a worker
 * thread.
 */
package de.tordevo.rocket.model.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;

public class SaveIssueVoToDatabase extends IntentService {

    private static final String TAG = SaveIssueVoToDatabase.class.getSimpleName();

    public SaveIssueVoToDatabase() {
        super(SaveIssueVoToDatabase.class.getSimpleName());
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        AppLog.debugTagged(TAG, "onHandleIntent() called with: intent = [" + intent + "]");

        // Defaults to 0 when the extra is absent; only the value 1 changes how rows are written.
        final int source = intent.getIntExtra("EXTRA_ISSUE_LIST_REQUEST_CASE", 0);
        // A missing payload is null and skips the loop. A payload that is not an Object array
        // throws here, outside the per-element catch.
        final Object[] list = (Object[]) intent.getSerializableExtra("EXTRA_ISSUE_LIST_PAYLOAD");

        if(list != null) {
            for (final Object issueVoObj : list) {
                // Each element is handled on its own: a non-Article element is logged and skipped,
                // and the remaining elements are still saved.
                try {
                    final Article issueVo = (Article) issueVoObj;
                    final ContentValues values = RocketDatabase.issueToValues(issueVo);
                    if(source == 1) { // request case 1 -> set bought flag to true
                        values.put("bought", true);
                    }
                    // The row is matched on issue_id against the article's key, so saving the same
                    // issue again updates it rather than adding a duplicate.
                    RocketDatabase.insertOrUpdate(getApplicationContext(), IssuesTable.getContentUri(getApplicationContext()),
                            values, "issue_id = ?", new String[]{issueVo.getKey()}, true);
                    RocketDatabase.insertIssueShops(getApplicationContext(), issueVo);
                } catch (ClassCastException e) {
                    AppLog.debugNoteTagged(TAG, "Object " + issueVoObj + " is no IssueVo");
                }
            }
        }

        // Sent even when the payload was null or empty, so listeners refresh in every case.
        final Intent callbackIntent = new Intent("ACTION_ISSUE_ARCHIVE_FILTER_UPDATE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(callbackIntent);
	}
}
