/*
 * Asks the backend, on a background thread, whether an issue that is still marked in progress in
 * the database has a changed MD5, and delivers the answer to an optional callback on the main
 * thread. Only the first Article argument is examined. The request is added to the shared
 * RequestManager queue, and the worker blocks on a RequestFuture until the response arrives or the
 * wait runs out. Every failure path hands the error to the loader's handleError and yields false.
 */
package de.tordevo.rocket.model.download;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import de.tordevo.rocket.model.TimeUnits;
import de.tordevo.rocket.model.backend.api.RequestManager;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.backend.request.md5.IssueMd5Loader;
import de.tordevo.rocket.model.util.AppLog;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class CheckIssueVersionTask extends AsyncTask<Article, Void, Boolean> {

    public interface Callback {
        void onResult(boolean hasChanged);
    }

    private Context appContext;

    private Callback listener;

    public CheckIssueVersionTask(Context appContext, Callback listener) {
        // Only the application context is kept, so the task holds no reference to the context that
        // was passed in.
        this.appContext = appContext.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Article... issueVo) {
        return checkIssueVersion(issueVo);
    }

    /**
     * Returns false for a null array, a null first element or an issue that is not in progress.
     * Only an in-progress issue triggers the network request.
     */
    protected Boolean checkIssueVersion(Article... issueVo) {
        boolean hasChanged = false;

        if (issueVo != null) {
            Article currentIssue = issueVo[0];
            AppLog.debug("md5 CheckIssueVersionTask issueVo: " + currentIssue);

            if (currentIssue != null) {
                AppLog.debug("md5 CheckIssueVersionTask isDownloadIncomplete: "
                        + RocketDatabase.isIssueInProgress(appContext, currentIssue.getKey()));
            }


            if (currentIssue != null && RocketDatabase.isIssueInProgress(appContext, currentIssue.getKey())) {

                    // get issue MD5
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    IssueMd5Loader issueMd5Loader = new IssueMd5Loader(appContext, currentIssue, future);
                    // If the loader built no request, nothing is queued. The future then never
                    // completes, so get ends in a TimeoutException, which is reported through
                    // handleError and leaves the result false.
                    if (issueMd5Loader.getRequest() != null) {
                        RequestManager.getInstance(appContext).addToRequestQueue(issueMd5Loader.getRequest());
                    }

                    try {
                        // This blocks the worker thread for at most 2000 units of TimeUnits.UNIT.
                        JSONObject md5Obj = future.get(2000L, TimeUnits.UNIT);
                        hasChanged = issueMd5Loader.hasChangedMd5(md5Obj);
                    } catch (InterruptedException e) {
                        issueMd5Loader.handleError(new VolleyError(e));
                    } catch (ExecutionException e) {
                        issueMd5Loader.handleError(new VolleyError(e));
                    } catch (TimeoutException e) {
                        issueMd5Loader.handleError(new VolleyError(e));
                    }

            }
        }

        return hasChanged;
    }

    @Override
    protected void onPostExecute(Boolean hasChanged) {
        // The value comes from a primitive boolean, so it is never null when it is unboxed in
        // onResult.
        notifyListener(hasChanged);
    }

    protected void notifyListener(Boolean hasChanged) {
        // With no listener, the result is discarded.
        if (listener != null) {
            listener.onResult(hasChanged);
        }
    }
}
