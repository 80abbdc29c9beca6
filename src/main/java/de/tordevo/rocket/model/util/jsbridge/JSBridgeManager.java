/*
 * Turns native events into "javascript:Bridge.dispatch(...)" URLs and keeps them in a queue keyed
 * by an event id, so a new call of one kind replaces any pending call of that kind. Calls made
 * before the page bridge is ready stay pending. When onBridgeReady(true) arrives, for example from
 * JSInterface.bridge when this object is its ready listener, the queue is drained in order and
 * each URL is posted to the WebView. Several methods first read app state to build their payload:
 * the account, the issue status or the favourites column. userupdate in preview mode with full
 * access does not notify the page; it clears favourites, deletes the issue content and restarts
 * the table-of-contents download.
 */
package de.tordevo.rocket.model.util.jsbridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues JavaScript bridge calls and dispatches them to the WebView once the bridge is ready.
 */
public class JSBridgeManager implements JSInterface.BridgeReadyListener {
	
    /**
     * Holds the application context, not the one passed in; it is used for the content resolver,
     * the singletons and the local broadcasts.
     */
    private Context mContext;
	private WebView mWebView;

	/**
	 * Stays false until onBridgeReady(true); a later onBridgeReady(false) stops dispatching again
	 * and calls pile up in the queue.
	 */
	private boolean mIsBridgeReady = false;

	/**
	 * Separates the event id from the URL inside each queue entry; executeQueue splits on it and
	 * clearQueueFromID matches the id followed by it.
	 */
	private static final String SPLIT = "####";
	/**
	 * pause and resume share this id, so a pending pause is replaced by a later resume and the
	 * other way round, and only the latest state reaches the page.
	 */
	private static final String ID_PAUSE_RESUME = "pauseresume";
	private static final String ID_EXIT_FULLSCREEN = "exitfullscreen";
	private static final String ID_SUCCESS = "success";
	private static final String ID_ERROR = "error";
	private static final String ID_VIEW = "view";
	private static final String ID_DEBUG = "debug";
	private static final String ID_FAV_FILTER = "favfilter";
	private static final String ID_FONTSIZE = "fontsize";
	private static final String ID_ISSUEUPDATE = "issueupdate";
	private static final String ID_FAV_UPDATE = "favupdate";
    private static final String ID_USERUPDATE = "userupdate";
	private static final String ID_SCROLLTO = "scrollto";
	
	private static final String ID_AD_HANDSHAKE = "adhandshake";


	public JSBridgeManager(Context context, WebView webView) {
        mContext = context.getApplicationContext();
		mWebView = webView;
		// The queue field is declared further down, in the FIFO section.
		callQueue = new ArrayList<String>();
	}
	
	/**
	 * digasId is only logged. The page receives only 'ct' and 'd'. Customer types 1 to 3 pass
	 * through as they are, and any other type sends 0.
	 */
	public void advertisingHandshake(String digasId) {
		AppLog.debug("advertisingHandshake digasId: " + digasId);
		
		int customerType;

		AccountStore accountStore = AccountStore.getInstance(mContext);
		switch (accountStore.getUser().version) {
		case 1:
			customerType = 1;
			break;
		case 2:
			customerType = 2;
			break;
		case 3:
			customerType = 3;
			break;
		default:
			customerType = 0;
			break;
		}
		
		// Device code starts at 2 and stays 2 for layout size 0; sizes 1 and 2 give 1 and any
		// other size gives 0, so size 3 sends d=0.
		int device = 2;
		switch (ScreenMetrics.getInstance(mContext).getScreenLayoutSize()) {
		case 0:
			break;
		case 1:
		case 2:
			device = 1;
			break;
		default:
			device = 0;
			break;
		}
		
		// With customer type 2 and layout size 1 this queues Bridge.dispatch( 'adupdate' ,
		// {'ct':2, 'd':1} ).
		addJsBridgeCallToQueue(ID_AD_HANDSHAKE, "javascript:Bridge.dispatch( 'adupdate' , {'ct':"
				+ customerType + ", 'd':" + device + "} );" , true);
	}

	public void toggleDebug() {
		addJsBridgeCallToQueue(ID_DEBUG , "javascript:Bridge.dispatch('toggleDebug')" , true);
	}

	public void scrollToID(String id) {
		// id is inserted without quotes, so the page evaluates it as a JavaScript expression; an
		// id of 42 becomes Bridge.dispatch('scrollToID', 42).
		addJsBridgeCallToQueue(ID_SCROLLTO, "javascript:Bridge.dispatch('scrollToID', "+id+")", true);
	}

	public void pause () {
		AppLog.debug("SpiegelHtmlViewInterface pause");
		addJsBridgeCallToQueue(ID_PAUSE_RESUME , "javascript:Bridge.dispatch('pause')", true);
	}

	public void success (String success) {
		AppLog.debug("SpiegelHtmlViewInterface success");
		// JSONObject.quote wraps the text in double quotes and escapes quotes and control
		// characters, so it reaches the page as one string literal.
		addJsBridgeCallToQueue(ID_SUCCESS, "javascript:Bridge.dispatch('success', "+JSONObject.quote(success)+")" , true );
	}

	public void error (String error) {
		AppLog.debug("SpiegelHtmlViewInterface error");
		addJsBridgeCallToQueue(ID_ERROR, "javascript:Bridge.dispatch('error', "+JSONObject.quote(error)+")" , true );
	}

	public void view(String view) {
		AppLog.debug("SpiegelHtmlViewInterface view");
		addJsBridgeCallToQueue(ID_VIEW, "javascript:Bridge.dispatch('view', "+JSONObject.quote(view)+")" , true );
	}

	public void resume () {
		AppLog.debug("SpiegelHtmlViewInterface resume");
		addJsBridgeCallToQueue(ID_PAUSE_RESUME, "javascript:Bridge.dispatch('resume')", true);
	}

	public void exitfullscreen () {
		AppLog.debug("SpiegelHtmlViewInterface exitfullscreen");
		addJsBridgeCallToQueue(ID_EXIT_FULLSCREEN , "javascript:Bridge.dispatch('exitfullscreen')", true);
	}

	public void favouritesfilter (boolean filter) {
		AppLog.debug("SpiegelHtmlViewInterface favouritesfilter");
		// The boolean concatenates to the literal true or false.
		addJsBridgeCallToQueue(ID_FAV_FILTER, "javascript:Bridge.dispatch('favouritesfilter', " + filter + ")", true);
	}

	public void favouritesupdate (String key) {
		AppLog.debug("SpiegelHtmlViewInterface favouritesupdate");
		
		Cursor cursor = mContext.getContentResolver().query(IssuesTable.getContentUri(mContext),
				new String[] { "favourites" }, "issue_id = ?", new String[] { key }, null);
		
		JSONArray array = new JSONArray();
		// Every matching row adds its split id list, each id as {"id":..., "isFavourite":true};
		// rows with an empty value add nothing.
		while (cursor.moveToNext()) {
			String favourites = cursor.getString(cursor.getColumnIndex("favourites"));
			
			if (!TextUtils.isEmpty(favourites)) {
				ArrayList<String> list = DataUtils.split(favourites);
				for (int i = 0; i < list.size(); i++) {
					try {
						JSONObject object = new JSONObject();
						object.put("id", list.get(i));
						object.put("isFavourite", true);
						array.put(object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// The page is only called when at least one favourite exists; with none, only the disable
		// broadcast goes out and any earlier pending favupdate call stays queued.
		if (array.length() > 0) {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_ENABLE_FAVOURITES_LIST"));
			addJsBridgeCallToQueue(ID_FAV_UPDATE, "javascript:Bridge.dispatch('favouritesupdate'," + array + ")", true);
		} else {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_DISABLE_FAVOURITES_LIST"));
		}
		
		cursor.close();
	}

	public void fontsize (String fontsize) {
		AppLog.debug("SpiegelHtmlViewInterface fontsize");
		addJsBridgeCallToQueue(ID_FONTSIZE, "javascript:Bridge.dispatch('fontsize'," + JSONObject.quote(fontsize) + ")", true);
	}

	public void userupdate (int mode) {
		AppLog.debug("SpiegelHtmlViewInterface userupdate mode: " + mode);
		
		boolean hasIssue = IssueStatusProvider.getInstance(mContext).hasFullAccess();
		// Logged in needs a non-empty stored token and either a login or no user id; for example,
		// a token plus a user id but no login gives false.
		boolean loggedIn = !TextUtils.isEmpty(PreferenceHelper.getBasicsString(mContext, R.string.pref_basic_token, null))
		        && ((AccountStore.getInstance(mContext).hasLogin())
	                 || (!AccountStore.getInstance(mContext).hasUserId()));
		
		AppLog.debug("SpiegelHtmlViewInterface userupdate loggedIn: " + loggedIn);
		
		AppLog.debug("SpiegelHtmlViewInterface userupdate UserInfoProvider.getInstance(mContext).signedUserDataAvailable(): "
		        + AccountStore.getInstance(mContext).hasLogin());
		
        AppLog.debug("SpiegelHtmlViewInterface userupdate UserInfoProvider.getInstance(mContext).spiegelIdAvailable(): "
                + AccountStore.getInstance(mContext).hasUserId());
		
		boolean isPreview = IssueStatusProvider.getInstance(mContext).isCurrentPreview();
		
		// Mode 0 acts only for a preview issue, mode 1 always sends the state including the email,
		// and any other mode does nothing.
		if (mode == 0) {
			
			AppLog.debug("SpiegelHtmlViewInterface userupdate hasIssue: " + hasIssue);
			
			// Preview with full access: the content is rebuilt instead of the page being told
			// about the user.
			if (isPreview && hasIssue) {
				
				final Article currentIssue = IssueStatusProvider.getInstance(mContext).getCurrentIssue();
				
				// Builds issuesDir + publication_year_issueNumber/content for the current issue.
				String dirPath = FileHelper.getIssuesDirPath(mContext)
						+ currentIssue.getPublication() + "_"
						+ currentIssue.getYear() + "_"
						+ currentIssue.getIssueNumber() + "/content"; 
				
				AppLog.debug("deleteTocAndArticles userpdate: " + dirPath);
				
				new AsyncTask<String, Void, Boolean>() {
	
					@Override
					protected Boolean doInBackground(String... params) {
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_SHOW_LOADING_OVERLAY"));
						
						ContentValues values = new ContentValues();
						values.put("favourites", "");
						// Empties the stored favourites of this issue before its content is
						// deleted.
						RocketDatabase.insertOrUpdate(mContext, IssuesTable.getContentUri(mContext), values, "issue_id = ?",
								new String[] {currentIssue.getKey()}, true);
	
						return FileHelper.deleteRecursivelyExceptShared(new File(params[0]));
					}
					
					@Override
					protected void onPostExecute(Boolean success) {
						super.onPostExecute(success);
						
						// The table of contents is downloaded again only if the deletion
						// succeeded; the loading overlay is hidden in both cases.
						if (success) {
							AppLog.debug("SpiegelHtmlViewInterface userupdate startDownloadToc");
							LocalDownloadManager.getInstance(mContext).startDownloadToc(currentIssue.getKey(), hasIssue);
						}
						
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));
					}						
					
				}.execute(dirPath);
			} else if (isPreview) {
				try {
			        JSONObject response = new JSONObject();
			        response.put("loggedIn", loggedIn);
			        response.put("hasIssue", hasIssue);
			        addJsBridgeCallToQueue(ID_USERUPDATE, "javascript:Bridge.dispatch('userupdate'," + response + ")", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
			} 
			
		} else if (mode == 1) {
			try {
				// The email comes from the user's filePath field, where JSInterface.login stores
				// the entered address.
				String email = AccountStore.getInstance(mContext).getUser().filePath;
				JSONObject response = new JSONObject();
                response.put("loggedIn", loggedIn);
                response.put("hasIssue", hasIssue);
                response.put("email", email);
				addJsBridgeCallToQueue(ID_USERUPDATE, "javascript:Bridge.dispatch('userupdate'," + response + ")", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * The price is sent under the name "price", giving {"price": price}.
	 */
	public void issueupdate (String price) {
		AppLog.debug("SpiegelHtmlViewInterface issueupdate");
		try {
			JSONObject object = new JSONObject();
			object.put("price", price);
			addJsBridgeCallToQueue(ID_ISSUEUPDATE, "javascript:Bridge.dispatch('issueupdate'," + object + ")", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//===========================================================================================================
	// FIFO - First in first out
	//===========================================================================================================
	
	private ArrayList<String> callQueue;
	
	/**
	 * id is the key used to drop older pending calls; with execute false the entry waits for the
	 * next drain, and every caller in this class passes true.
	 */
	private void addJsBridgeCallToQueue(String id, String parameter, boolean execute) {
		AppLog.debug("SpiegelHtmlViewInterface addJsBridgeCallToQueue " + parameter);
		
		// Removing first and then appending moves a repeated kind of call to the end of the queue,
		// so only its newest URL is kept.
		clearQueueFromID(id);
		
		StringBuilder builder = new StringBuilder();
		builder.append(id);
		builder.append(SPLIT);
		builder.append(parameter);		
		callQueue.add(builder.toString());
		
		// When the bridge is not ready the entry simply stays queued for onBridgeReady.
		if(execute && mIsBridgeReady) {
		  executeQueue();
		}
	}
	
	/**
	 * Drains from the head, so calls reach the page in the order they were queued; index 1 of the
	 * split drops the id and keeps the URL.
	 */
	private void executeQueue() {
		while(callQueue.size() > 0) {
            String callQueueItemUrl = callQueue.remove(0);
            //ensure that url id will not be executed
            callQueueItemUrl = callQueueItemUrl.split(SPLIT)[1];
            //remember for later on call
            final String call = callQueueItemUrl;

            //debug logging
			AppLog.debug("call to Bridge: "+call);

			// loadUrl must run on the WebView's UI thread, and onBridgeReady can arrive from the
			// JavaScript interface thread; posted runnables keep their queue order.
			mWebView.post(new Runnable() {
                @Override
				public void run() {
					mWebView.loadUrl(call);
				}
			});
		}
	}
	
	private void clearQueueFromID(String id) {
		Iterator<String> iter = callQueue.iterator();
		while(iter.hasNext()) {
			String url = iter.next();
			// Matching on id plus the separator keeps ids that merely share a prefix apart; "fav"
			// would not match an entry starting "favfilter####".
			if(url.startsWith(id + SPLIT)) {
				iter.remove();
			}
		}
	}

	/**
	 * A ready signal flushes everything queued while the page was loading.
	 */
	@Override
	public void onBridgeReady(boolean isReady) {
		mIsBridgeReady = isReady;
		
		if(mIsBridgeReady) {
			executeQueue();
		}
	}

}
