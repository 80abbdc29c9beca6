/*
 * Base class for checksum sync, which fetches a JSON object of key-to-md5 pairs and compares it
 * with checksums kept on disk. A subclass constructor calls load, which stores the context and
 * prepares a GET request. Sending that request is left to whoever calls getRequest. When the
 * default listener is used, hasChangedMd5 either triggers a full refresh or removes single stale
 * entries through the hook methods. Those hooks do nothing or return null unless a subclass
 * overrides them.
 */
package de.tordevo.rocket.model.backend.request.md5;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import de.tordevo.rocket.model.api.base.PrioritizedJsonRequest;
import de.tordevo.rocket.model.util.AppLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Md5SyncLoader {
	protected Context context;
	protected PrioritizedJsonRequest request;
	
	public PrioritizedJsonRequest getRequest() {
		return request;
	}
	
	protected void load(Context context, String url, RequestFuture<JSONObject> listener) {
		// The hooks run later, when the response arrives, and they use this stored application
		// context.
		this.context = context.getApplicationContext();
		Response.Listener<JSONObject> defListener = new Response.Listener<JSONObject> () {
			@Override
			public void onResponse(JSONObject response) {
				hasChangedMd5(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(error);
			}
		};
		AppLog.debug("md5 url: "+url);
		// A caller-supplied future receives both the result and any error, so hasChangedMd5 is not
		// called by this class. Only this path raises the priority to HIGH.
		if (null != listener) {
			request = new PrioritizedJsonRequest(Method.GET, url, listener, listener);
			request.setPriority(Priority.HIGH);
		} else {
			request = new PrioritizedJsonRequest(Method.GET, url, defListener, errorListener);
		}
	}
	
	public void handleError(VolleyError error) {
		// handle error if necessary
		AppLog.debug("Can't load md5 from server: "+error.getMessage());
	}
	
	public boolean hasChangedMd5(JSONObject response) {
		AppLog.debug("md5 loaded from server");
		HashMap<String, String>serverMd5s = new HashMap<String, String>(); 
		for (Iterator<String> keys = response.keys(); keys.hasNext();) {
			// A value that getString rejects is logged and left out, so that key then counts as
			// missing on the server.
			try {
				String key = keys.next();
				String md5 = response.getString(key);
				AppLog.debug("Entry md5 (server): "+key+" -> "+md5);
				serverMd5s.put(key, md5);
			} catch (JSONException e) {
				AppLog.debug("Error while server json parsing md5: "+e.getMessage());
			}
		}
		
		// compare local md5s with server
		HashMap<String, String> localMd5s = getLocalMd5s();
		if (null != localMd5s && localMd5s.size() > 0) {
			for (String key: localMd5s.keySet()) {
				String localMd5 = localMd5s.get(key);
				// A missing local file (null) never triggers a refresh, while a key the server
				// lacks always does. For example, local "abc" compared against a server value of
				// null is unequal, so refreshContent runs and the method returns true at once,
				// without checking the other keys or the file scan.
				if (null != localMd5 && !localMd5.equals(serverMd5s.get(key))) {
					AppLog.debug("Entry md5 (local): "+key+" -> "+localMd5);
					refreshContent();
					return true;
				}
			}			
		}

		// check md5 files found locally
		HashMap<String, String> localFileMd5s = getLocalFileMd5s();
		if (null != localFileMd5s && localFileMd5s.size() > 0) {
			for (String key: localFileMd5s.keySet()) {
				// skip files which aren't reference by issue md5 (current)
				if (null != localMd5s && localMd5s.containsKey(key)) {
					continue;
				}
				String localMd5 = localFileMd5s.get(key);
				if (null != localMd5 && !localMd5.equals(serverMd5s.get(key))) {
					AppLog.debug("Entry md5 (local): "+key+" -> "+localMd5);
					// A mismatch here removes just this one entry, and the method still returns
					// false.
					removeEntry(key);
				}
			}			
		}
		
		return false;
	}
	
	/**
	 * Both of these hooks are no-ops by default; the null returns of the getters below make their
	 * comparison steps be skipped.
	 */
	protected void removeEntry(String key) {
		return;
	}
	
	protected boolean refreshContent() {
		return false;
	}
	
	/**
	 * Returns HashMap of previously saved keys and md5
	 * @return null or hashmap of keys referencing md5s
	 */
	protected HashMap<String, String> getLocalMd5s() {
		return null;
	}

	/**
	 * Returns HashMap of keys and md5 seen in files (current)
	 * @return null or hashmap of keys referencing md5s
	 */
	protected HashMap<String, String> getLocalFileMd5s() {
		return null;
	}
}
