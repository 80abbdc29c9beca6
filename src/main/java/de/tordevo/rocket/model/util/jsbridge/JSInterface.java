/*
 * Exposes methods that page JavaScript calls through the WebView, and turns each request into
 * local broadcasts, backend calls, purchase requests or database writes. bridge reports readiness
 * to the BridgeReadyListener, which JSBridgeManager implements, and navigate hands the parsed link
 * target to the BridgeListener. The listeners and the id are set from the native side, while the
 * annotated methods run on the WebView's JavaScript thread. favouritesstore writes the same
 * favourites column that JSBridgeManager.favouritesupdate reads back, and login stores the
 * credentials in the AccountStore user before asking the backend to log in.
 */
package de.tordevo.rocket.model.util.jsbridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.data2.IssueRef;
import de.tordevo.rocket.model.data2.LinkTarget;
import de.tordevo.rocket.model.data2.LoginRequest;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.network.NetworkUtils;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import java.util.ArrayList;
import java.util.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * JavaScript interface class
 * 
 */
public class JSInterface{
	
	/**
	 * Package-private; set and cleared from the native side and read from the JavaScript thread.
	 */
	BridgeListener mBridgeListener;
	BridgeReadyListener mBridgeReadyListener;
	/**
	 * Only used as the EXTRA_READER_DIGAS_ID extra of preventNativeEvents, and null until setId is
	 * called.
	 */
	String mId; 
    Context mContext;

    public JSInterface(Context context) {
        mContext = context.getApplicationContext();
    }
	
	/**
	 * Sets the listener notified once the bridge is ready.
	 */
	public void setBridgeReadyListener(BridgeReadyListener listener) {
		mBridgeReadyListener = listener;
	}
	
	public void removeBridgeReadyListener() {
		mBridgeReadyListener = null;
	}
	
	/**
	 * Sets the listener notified when the page requests navigation.
	 */
	public void setBridgeListener(BridgeListener listener) {
		mBridgeListener = listener;
	}	
	
	public void removeBridgeListener() {
		mBridgeListener = null;
	}
	
	/**
	 * Sets the digas id sent along with prevented native events.
	 */
	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	/************************************************************
	 * Interface
	 ************************************************************/
	/**
	 * JavaScript callback once the bridge is ready.
	 */
	@JavascriptInterface
	public void bridge (String params) {
		AppLog.debug("SpiegelHtmlViewInterface bridge. params = " + params);
		
		// The init broadcast goes out first; the listener is then told the bridge is ready, and
		// for JSBridgeManager this flushes its queued calls.
		final Intent intent = new Intent("ACTION_JS_BRIDGE_INIT");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		
		if (mBridgeReadyListener != null) {
			// params is only logged; readiness is always reported as true here.
			mBridgeReadyListener.onBridgeReady(true);
		}
	}
	
	/**
	 * JavaScript link call.
	 */
	@JavascriptInterface
	public void navigate(String params) {
	    AppLog.debug("SpiegelHtmlViewInterface navigate params: " + params);
	    Gson gson = new GsonBuilder().create();
	    // params is expected to be the JSON form of a LinkTarget.
	    LinkTarget target = gson.fromJson(params, LinkTarget.class);
		// A local copy, as the UI thread may remove the listener while this runs.
		BridgeListener listener = mBridgeListener;
		if (listener != null) {
			listener.onNavigate(target);
		}
	}
	
	/**
	 * JavaScript requests to open multimedia content.
	 */
	@JavascriptInterface
	public void openMultimedia(String params) {
		AppLog.debug("SpiegelHtmlViewInterface openMultimedia params: " + params);
		Intent intent = new Intent("ACTION_JS_OPEN_MULTIMEDIA");
		// params is passed on unparsed; receivers of the broadcast read it from the extra.
		intent.putExtra("EXTRA_JS_OPEN_MULTIMEDIA", params);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * JavaScript signals to prevent native events for the current digas id.
	 */
	@JavascriptInterface
	public void preventNativeEvents(String params) {
		AppLog.debug("SpiegelHtmlViewInterface preventNativeEvents diagasId: " + mId + " + params:  " + params);
		
		Intent intent = new Intent("ACTION_JS_PREVENT_NATIVE_EVENTS");
		intent.putExtra("EXTRA_JS_PREVENT_NATIVE_EVENTS", params);
		// Attaches whatever id setId last stored, so receivers can tell which reader raised the
		// event.
		intent.putExtra("EXTRA_READER_DIGAS_ID", mId);

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * Called from the JavaScript layer to close the overlay.
	 */
	@JavascriptInterface
	public void closeoverlay(String params) {
		AppLog.debug("SpiegelHtmlViewInterface closeoverlay: " + params);
		
		Intent intent = new Intent("ACTION_JS_CLOSE_OVERLAY");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * Requests the purchase of the current issue, or shows that it was already bought.
	 */
	@JavascriptInterface
	public void purchaseissue(String params) {
		AppLog.debug("SpiegelHtmlViewInterface purchaseissue: " + params);
		Article article = IssueStatusProvider.getInstance(mContext).getCurrentIssue();
		// Without a current issue nothing happens, not even a failure broadcast.
		if(article != null) {
		   String issueKey = article.getKey();
		   
		   // A null key skips the already-bought check and goes straight to requestPurchase.
		   if(issueKey != null) {
			  // If an unverified purchase record exists for this key, the already-bought dialog is
			  // requested and no new purchase starts.
			  if(InAppPurchaseManager.getInstance(mContext).findUnverifiedIssue(issueKey) != null) {
				  Intent intent = new Intent("ACTION_SHOW_ISSUE_ALREADY_BOUGHT_DIALOG");
				  intent.putExtra("EXTRA_ISSUE_SELECTED", issueKey);
				  LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				  return;
			  }
		   }
		   
		   InAppPurchaseManager.getInstance(mContext).requestPurchase(article);	   
		}
	}
	
	/**
	 * JavaScript media playback failed. 
	 */
	@JavascriptInterface
	public void playbackError(String params) {
		AppLog.debug("SpiegelHtmlViewInterface playbackError: " + params);
		
		Intent intent = new Intent("ACTION_JS_PLAYBACK_ERROR");
		String headline = mContext.getString(R.string.alert_dialog_headline);
		// The bad-network text is the default and is replaced below when there is no connection at
		// all.
		String message = mContext.getString(R.string.alert_dialog_blaybackerror_badnet_copy);
		// 0: no connection
		if(NetworkUtils.getConnectionType(mContext) == 0)  {
		  message = mContext.getString(R.string.alert_dialog_blaybackerror_offline_copy);
		}		
		intent.putExtra("EXTRA_INFO_DIALOG_HEADLINE", headline);
		intent.putExtra("EXTRA_INFO_DIALOG_MESSAGE", message);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	/**
	 * JavaScript signals login request.
	 */
	@JavascriptInterface
	public void login(String params) {
		AppLog.debug("SpiegelHtmlViewInterface login: " + params);
		
		Gson gson = new GsonBuilder().create();
		// params is expected as JSON with email and password fields.
		LoginRequest login = gson.fromJson(params, LoginRequest.class);
		
		String user = login.getEmail();
		String pass = login.getPassword();
		
		// Both fields must be non-empty; otherwise login fails at once with ACTION_LOGIN_FAILED
		// and no backend call.
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
			AccountStore accountStore = AccountStore.getInstance(mContext);
			FileInfo fileInfo = accountStore.getUser();
			// The email goes into filePath and the password into fileName of the stored user, and
			// saveUser runs before Backend.login is called.
			fileInfo.filePath = user;
			fileInfo.fileName = pass;
			accountStore.saveUser();
			
			Backend.login(mContext, 1, true, LocalyticsManager.LOGIN_TRIGGER_USER, null);
		} else {
			AppLog.debug("SpiegelHtmlViewInterface login empty ");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_LOGIN_FAILED"));
		}
	}
	
	/**
	 * JavaScript signals account entry request.
	 */
	@JavascriptInterface
	public void account(String params) {
		AppLog.debug("SpiegelHtmlViewInterface account: " + params);
		
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_GOTO_ACCOUNT"));
	}

    /**
     * JavaScript signals logout request.
     */
    @JavascriptInterface
    public void logout(String params) {
        AppLog.debug("SpiegelHtmlViewInterface logout: " + params);

        Backend.logout(mContext);
    }

	/**
	 * JavaScript signals register request.
	 */
	@JavascriptInterface
	public void register(String params) {
		AppLog.debug("SpiegelHtmlViewInterface register: " + params);
		
		JSONObject customer = null;
		try {
			// Invalid JSON leaves customer null, which leads to ACTION_REGISTER_FAILED below.
			customer = new JSONObject(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (customer != null) {
			Backend.register(mContext, customer);
		} else {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_REGISTER_FAILED"));
		}
	}

	@JavascriptInterface
	public void recoverpassword(String params) {
		Gson gson = new GsonBuilder().create();
		// Only the email field is read, and unlike login it is passed on without an emptiness
		// check.
		LoginRequest login = gson.fromJson(params, LoginRequest.class);
		String email = login.getEmail();
		Backend.recoverPassword(mContext, email);
	}
	
	/**
	 * Sets the full-screen flag and broadcasts entering full screen.
	 */
	@JavascriptInterface
	public void enterfullscreen(String params) {
		AppLog.debug("SpiegelHtmlViewInterface enterfullscreen ");

		// The flag is set before the broadcast, so receivers already read the new full-screen
		// state.
		RecentIssueStore.getInstance(mContext).setFullscreen(true);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_JS_ENTER_FULLSCREEN"));
	}
	
	/**
	 * Clears the full-screen flag and broadcasts leaving full screen.
	 */
	@JavascriptInterface
	public void leavefullscreen(String params) {
		AppLog.debug("SpiegelHtmlViewInterface leavefullscreen ");

		RecentIssueStore.getInstance(mContext).setFullscreen(false);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_JS_LEAVE_FULLSCREEN"));
	}
	
	/**
	 * Stores the favourite state of articles of the current issue.
	 */
    @JavascriptInterface
    public void favouritesstore(String params) {
        AppLog.debug("SpiegelHtmlViewInterface favouritesstore params: " + params);

        // Without a current issue nothing is stored.
        Article article = IssueStatusProvider.getInstance(mContext).getCurrentIssue();
        if (article == null) {
            return;
        }
        String issueId = article.getKey();

        // A null result skips storing, broadcasting and tracking entirely.
        ArrayList<IssueRef> list = SpiegelResponseParser.parseItemList(params);
        
        if (list != null) {
            
            Cursor cursor = mContext.getContentResolver().query(IssuesTable.getContentUri(mContext), new String[] { "favourites" },
                            "issue_id = ?", new String[] { issueId },
                            null);
            
            String favourites = "";
            // If several rows match, the last row's value wins; with no row the stored list starts
            // empty.
            while (cursor.moveToNext()) {
                favourites = cursor.getString(cursor.getColumnIndex("favourites"));
            }
            
            cursor.close();
            
            ArrayList<String> favouriteIds = null;
            if (!TextUtils.isEmpty(favourites)) {
                favouriteIds = DataUtils.split(favourites);
            } else {
                favouriteIds = new ArrayList<String>();
            }
            
            IssueRef info = null;
            // Merges the page's changes into the stored ids: favourites are added once,
            // non-favourites are removed; stored [a, b] with a=false and c=true gives [b, c].
            for (int i = 0; i < list.size(); i++) {
                info = list.get(i);
                if (info.isFavourite()) {
                    if (!favouriteIds.contains(info.getId())) {
                        favouriteIds.add(info.getId());
                    }
                } else {
                    if (favouriteIds.contains(info.getId())) {
                        favouriteIds.remove(info.getId());
                    }
                }
            }
            
            String value = DataUtils.join(favouriteIds);
            
            ContentValues cv = new ContentValues();
            cv.put("issue_id", issueId);
            cv.put("favourites", value);
            
            // The merged list is written back under the issue id through insertOrUpdate, with
            // issue_id set in the values.
            RocketDatabase.insertOrUpdate(mContext, IssuesTable.getContentUri(mContext), cv, "issue_id = ?",
                            new String[] { issueId }, false);
            
            // The favourites list is enabled or disabled from the size after the merge, not from
            // the request alone.
            if (favouriteIds.size() == 0) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_DISABLE_FAVOURITES_LIST"));
            } else {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_ENABLE_FAVOURITES_LIST"));
            }
            
            // info holds the last entry of the request, so only that article's change is tracked;
            // an empty list tracks nothing.
            if (info != null) {
                LocalyticsManager.getInstance(mContext).trackArticleFaved(issueId, info.getId(), info.isFavourite());
            }
            
        }
    }
    
	/**
	 * Broadcasts a request to reload the article.
	 */
	@JavascriptInterface
	public void retry(String params) {
		AppLog.debug("SpiegelHtmlViewInterface retry ");

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_ASK_TO_RELOAD_ARTICLE"));
	}
	
    /************************************************************
     * Listeners
     ************************************************************/
    public interface BridgeReadyListener extends EventListener {
        /**
         * bridge() is the only caller shown and always passes true.
         */
        public void onBridgeReady(boolean isReady);
    }

	public interface BridgeListener extends EventListener {
		/**
		 * Receives the link target parsed by navigate.
		 */
		public void onNavigate(LinkTarget target);
	}

}
