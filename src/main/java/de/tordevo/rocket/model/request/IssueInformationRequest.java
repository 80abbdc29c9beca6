/*
 * Builds a GET request for one issue's information and stores the issue parsed from the reply. The
 * constructor splits the issue key into periodical, volume and issue, fills them into a URL
 * template and attaches two listeners. Callers fetch the request through getRequest and queue it
 * themselves. On success the status reply's title is parsed as delivery XML, and the resulting
 * Article is upserted, gets its shops inserted and becomes the current issue data. On
 * connection-type errors the locally stored issue is made current instead.
 */
package de.tordevo.rocket.model.request;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.StringReader;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.DeliveryXmlParser;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

public class IssueInformationRequest {

    /**
     * Stays null when the issue key has fewer than three underscore-separated parts, because it is
     * assigned only inside that branch.
     */
    private StringRequest request;

    public IssueInformationRequest(final Context context, final String issueKey) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PageInfo payload = SpiegelResponseParser.parseStatus(response);
                AppLog.debug("IssueInformationRequest - payload: " + payload);

                // The title of the parsed status carries the publication XML itself, so an empty
                // title means there is nothing to store and the reply is dropped without any
                // further action.
                if (!TextUtils.isEmpty(payload.getTitle())) {
                    try {
                        DeliveryXmlParser parser = new DeliveryXmlParser();
                        Article publication = parser.parsePublication(new StringReader(payload.getTitle()));
                        if (publication != null) {
                            ContentValues values = RocketDatabase.issueToValues(publication);
                            // Upsert matched on issue_id equal to the publication key, so a
                            // repeated reply for the same issue updates the existing row instead
                            // of adding a second one.
                            RocketDatabase.insertOrUpdate(context, IssuesTable.getContentUri(context), values, "issue_id = ?", new String[]{publication.getKey()}, true);
                            RocketDatabase.insertIssueShops(context, publication);
                            // Runs only after the database writes, so consumers of the current
                            // data see an issue that is already stored.
                            IssueStatusProvider.setCurrentData(context, publication);
                        }
                    } catch (Exception e) {
                        // Any parse or storage failure is only logged; unlike the error listener,
                        // no fallback to the cached issue happens here.
                        AppLog.debugTagged("IssueInformationRequest Exception", e.toString());
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debugNote("IssueInformationRequest: - error: " + error);
                if (error instanceof AuthFailureError) {
                    AppLog.debugNote("IssueInformationRequest - error: AUTHENTICATION FAILED");
                } else if (error instanceof ParseError) {
                    AppLog.debugNote("IssueInformationRequest - error: PARSE ERROR");
                }
                else {
                    // Reached for errors other than authentication and parse failures, such as
                    // timeouts; the cached issue then becomes current, while those two error kinds
                    // leave the current data untouched.
                    Article issue = RocketDatabase.getIssue(context, issueKey);
                    IssueStatusProvider.setCurrentData(context, issue);
                }
            }
        };

        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        // Example: key "abc_2015_07" gives periodical "abc", volume "2015" and issue "07"; parts
        // after the third are ignored.
        String[] keyParts = issueKey.split("_");
        if (keyParts.length >= 3) {
            String periodical = keyParts[0];
            String volume = keyParts[1];
            String issue = keyParts[2];

            String url = context.getResources().getString(R.string.url_issue_information).replace("#PERIODICAL#",periodical).replace("#ISSUE#", issue).replace("#VOLUME#", volume).replace("#OPTION#", AppInfo.getInstance(context).getAppId());
            // Without a stored base URL the #BASEURL# placeholder is left in the URL as written.
            if (!TextUtils.isEmpty(baseUrl)) url = url.replace("#BASEURL#", baseUrl);
            // Without a token the whole "?token=#TOKEN#" text is cut out, which only takes effect
            // if the template contains exactly that text.
            if (!TextUtils.isEmpty(token)) url = url.replace("#TOKEN#", token);
            else url = url.replace("?token=#TOKEN#", "");
            AppLog.debug("IssueInformationRequest: " + url);
            request = new StringRequest(Request.Method.GET, url, responseListener, errorListener);
        }
    }

    public StringRequest getRequest() {
        return request;
    }

}
