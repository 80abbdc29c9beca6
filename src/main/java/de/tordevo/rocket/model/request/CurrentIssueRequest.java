/*
 * Asks the server for the current issue of the app's periodical and makes it the current issue
 * locally. The status title of the success body carries issue XML, which DeliveryXmlParser turns
 * into an Article. A known key only refreshes the in-memory current issue, while a new key is
 * stored in the database, marked current, given its shops and announced. Parsing failures and
 * request errors both fall back to selectCurrentIssue, which reloads information for the issue
 * already current. Both paths set the pending flag first.
 */
package de.tordevo.rocket.model.request;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.DeliveryXmlParser;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import java.io.StringReader;

public class CurrentIssueRequest {

    private StringRequest request;


    public CurrentIssueRequest(final Context context) {

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // parse response
                PageInfo pageInfo = SpiegelResponseParser.parseStatus(response);

                // Set on every successful response, before parsing, including when the title is
                // empty.
                IssueStatusProvider.getInstance(context).setPending(true);

                // An empty title means no issue is delivered; then only the pending flag changes.
                if (!TextUtils.isEmpty(pageInfo.getTitle())) {
                    try {
                        DeliveryXmlParser deliveryXmlParser = new DeliveryXmlParser();
                        StringReader reader = new StringReader(pageInfo.getTitle());
                        Article issue = deliveryXmlParser.parsePublication(reader);

                        // A null parse result skips all updates, including the preview cleanup
                        // below.
                        if (issue != null) {

                            // Ist in 'issue' eine andere Ausgabe definiert als die, die gerade zur Anzeige kommt?
                            boolean bNewIssue = true;
                            Article currentIssue = IssueStatusProvider.getInstance(context).getCurrentIssue();
                            if (currentIssue != null) {
                                // The same key means the displayed issue is current already, so
                                // only its object is replaced with the fresh data, without
                                // database writes or a broadcast.
                                if (currentIssue.getKey().equals(issue.getKey())) {
                                    bNewIssue = false;
                                    AppLog.debug("CurrentIssueRequest current issue enspricht aktuell ausgewählter issue");

                                    IssueStatusProvider.getInstance(context).setCurrentIssue(issue);
                                }
                            }

                            // Reached when there is no current issue or the keys differ.
                            if (bNewIssue) {
                                // Die Ausgabe muss neu definiert werden.
                                String issueId = issue.getKey();
                                AppLog.debug("CurrentIssueRequest issueId: " + issueId);

                                // The steps run in order: upsert the row matched by issue_id, mark
                                // that key current, then insert its shops; the broadcast follows
                                // only after all three.
                                ContentValues values = RocketDatabase.issueToValues(issue);

                                // issue in der Datenbank speichern
                                RocketDatabase.insertOrUpdate(context, IssuesTable.getContentUri(context), values, "issue_id = ?", new String[]{issue.getKey()}, true);
                                // issue als current setzen
                                RocketDatabase.setCurrentIssue(context, issue.getKey());
                                // shops aktualisieren
                                RocketDatabase.insertIssueShops(context, issue);

                                Intent intent = new Intent();
                                intent.setAction("ACTION_ISSUE_SELECTED");
                                intent.putExtra("EXTRA_ISSUE_SELECTED", issue.getKey());
                                intent.putExtra("EXTRA_ISSUE_SELECTED_CURRENT", true);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                            // alle preview issues entfernen
                            FileHelper.removeAllPreviewIssues(context, issue);
                        }

                    } catch (Exception e) {
                        // Any exception from parsing, the key comparison or the database steps
                        // lands here and switches to the fallback.
                        AppLog.debugTagged("CurrentIssueRequest Exception", e.toString());
                        selectCurrentIssue(context);
                    }

                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debugNote("CurrentIssueRequest: - error: " + error);
                if (error instanceof AuthFailureError) {
                    AppLog.debugNote("CurrentIssueRequest - error: AUTHENTICATION FAILED");
                }

                // Errors of every kind set pending and fall back, the same as a failed parse.
                IssueStatusProvider.getInstance(context).setPending(true);

                selectCurrentIssue(context);
            }
        };

        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String urlString = context.getResources().getString(R.string.url_current);

        // The periodical placeholder uses label index 1 here, while the access and note requests
        // use index 0.
        urlString = urlString.replace("#PERIODICAL#", AppInfo.getInstance(context).getPeriodicalLabel(1));
        urlString = urlString.replace("#OPTION#", AppInfo.getInstance(context).getAppId());
        // #BASEURL# is replaced last and only when a base URL is stored.
        if (!TextUtils.isEmpty(baseUrl)) {
            urlString = urlString.replace("#BASEURL#", baseUrl);
        }

        AppLog.debug("CurrentIssueRequest: " + urlString);

        request = new StringRequest(Request.Method.GET, urlString, successListener, errorListener);
    }

    public StringRequest getRequest() {
        return request;
    }

    /**
     * Does nothing without a current issue; otherwise reloads that issue's information by key
     * through Backend.
     */
    private void selectCurrentIssue(Context context) {
        Article issue = IssueStatusProvider.getInstance(context).getCurrentIssue();
        if (issue != null) {
            Backend.loadIssueInformation(context, issue.getKey());
        }
    }

}
