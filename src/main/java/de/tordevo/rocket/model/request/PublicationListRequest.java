/*
 * Fetches the publication list, writes each publication to the publication table and keeps the
 * list as the stored subscriptions. The reply is parsed into a Chapter whose pages are the
 * publications. For each one, the visibility the user stored earlier overrides the parsed
 * is_checked value before an upsert by name. Afterwards the stored subscription list is replaced,
 * a timestamp is recorded under TAG if the list is non-empty, and
 * ACTION_NOTIFY_PUBLICATION_LIST_AVAILABLE is broadcast. Errors are only logged.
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

import java.io.StringReader;
import java.util.ArrayList;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.Chapter;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.PublicationTable;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.PublicationListParser;

public class PublicationListRequest {

    /**
     * The key under which IssueStatusProvider records when the publication list was last fetched.
     */
    public static final String TAG = "j";

    private StringRequest request;

    public PublicationListRequest(final Context context) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) 
            {
                StringReader stringReader = new StringReader(response);
                PublicationListParser parser = new PublicationListParser();
                try
                {
                    // A parse failure, or any other exception in this handler, goes to the catch
                    // below, so no database write, store update or broadcast follows it.
                    Chapter chapter = parser.parsePublications(stringReader);
                    // Read before setSubscriptions replaces the stored list, so the previous visibility
                    // choices are still available here.
                    ArrayList<Page> storedFilters = RecentIssueStore.getInstance(context).getSubscriptions();
                    
                    ArrayList<Page> publications = chapter.getPages();
                    // A null page list skips everything, including the broadcast; an empty list
                    // still gets stored and broadcast.
                    if (publications != null)
                    {
                        for (Page publication : publications)
                        {
                            ContentValues values = RocketDatabase.subscriptionToValues(publication);
                            
                            if (storedFilters != null)
                            {
                                for(Page storedFilter: storedFilters)
                                {
                                    // Matches by periodical; the stored visibility replaces the
                                    // parsed is_checked value. When several stored entries share a
                                    // periodical, the last one wins.
                                    if(storedFilter.getPeriodical().equals(publication.getPeriodical()))
                                    {
                                        // The parsed flag is removed first, so the stored
                                        // visibility is the only is_checked value written.
                                        values.remove("is_checked");
                                        values.put("is_checked", storedFilter.isVisible());
                                    }
                                }
                            }
                            
                            // Upsert is keyed on name, while the visibility match above uses
                            // the periodical.
                            RocketDatabase.insertOrUpdate(context, PublicationTable.getContentUri(context), values, "name = ?" , new String[]{ publication.getName()}, true);
                        }
                        // Stores the parsed Page objects themselves; the visibility merged above
                        // was written only into the database values, not into these objects.
                        RecentIssueStore.getInstance(context).setSubscriptions(publications);

                        // An empty list is stored and broadcast, but no fetch timestamp is
                        // recorded for it.
                        if(publications.size() > 0) IssueStatusProvider.getInstance(context).recordIssueTimestamp(TAG);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFY_PUBLICATION_LIST_AVAILABLE"));
                    }
                } catch (Exception e) {
                    AppLog.debugTagged("PublicationListRequest Exception Fehler beim parsen", e.toString());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                AppLog.debugNote("PublicationListRequest: - error: " + error);
                
                if (error instanceof AuthFailureError)
                {
                    AppLog.debugNote("PublicationListRequest - error: AUTHENTICATION FAILED");
                }
            }
        };
        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");

        String url = context.getResources().getString(R.string.url_gallery_filter);

        if(!TextUtils.isEmpty(baseUrl)) url = url.replace("#BASEURL#", baseUrl);

        AppLog.debug("PublicationListRequest optionCode: " + AppInfo.getInstance(context).getAppId());

        // All placeholders except #TOKEN# are filled from AppInfo before the token step.
        url = url.replace("#PERIODICAL#", AppInfo.getInstance(context).getPeriodicalLabel(1));
        url = url.replace("#OPTION#", AppInfo.getInstance(context).getAppId());
        url = url.replace("#DEVICE_VERSION#", AppInfo.getInstance(context).getEncodedVersion());
        // Same rule as the other requests: without a token the literal "?token=#TOKEN#" text is
        // removed from the URL.
        if (!TextUtils.isEmpty(token)) url = url.replace("#TOKEN#", token);
        else url = url.replace("?token=#TOKEN#", "");
        AppLog.debug("PublicationListRequest: " + url);
        request = new StringRequest(Request.Method.GET, url, responseListener, errorListener);

    }

    public StringRequest getRequest() {
        return request;
    }
}
