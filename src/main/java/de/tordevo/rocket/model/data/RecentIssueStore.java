/*
 * Keeps in-memory state for the issue being read and persists the last reading position as a
 * TaggedValue string in basic preferences. saveRecent writes that string, and loadRecent parses it
 * back, returning null when no usable issue id is stored. openRecentArticle uses the loaded
 * position to broadcast a navigation request, but only while an issue is current. The getters and
 * setters touch memory only and never the stored preference.
 */
package de.tordevo.rocket.model.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.ArticleMeta;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.data2.TaggedValue;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

import java.util.ArrayList;

/**
 * Store for current issue data.
 */
public class RecentIssueStore {

	private static RecentIssueStore instance;
	/**
	 * Static, and reassigned by every constructor call; getInstance creates one instance, but the
	 * public constructor can still be called directly and overwrites this field.
	 */
	private static Context appContext;


	private int position = -1;
	private String currentId;
	private ArrayList<Page> subscriptions;
	private boolean fullscreen = false;
	private boolean restored = false;
	/**
	 * Held in memory only; saveRecent and loadRecent neither read nor write this field.
	 */
	private TaggedValue recent;
	private ArticleMeta currentNote;


	public RecentIssueStore(Context context) {
		appContext = context.getApplicationContext();
	}


	public static RecentIssueStore getInstance(Context context) {

		if (instance == null) {
			instance = new RecentIssueStore(context);
		}

		return instance;

	}


	////////////////////////////////////////////////////////////////
	//
	// public methods
	//

	public ArrayList<Page> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(ArrayList<Page> subscriptions) {
		this.subscriptions = subscriptions;
	}


	public String getCurrentId() {
		return currentId;
	}


	public void setCurrentId(String currentId) {
		this.currentId = currentId;
	}


	public boolean isFullscreen() {
		return fullscreen;
	}


	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}


	public boolean isRestored() {
		return restored;
	}


	public void setRestored(boolean restored) {
		this.restored = restored;
	}


	public TaggedValue getRecent() {
		return recent;
	}


	public void setRecent(TaggedValue recent) {
		this.recent = recent;
	}


	/**
	 * Removes only the persisted entry; the in-memory recent field is left as it is.
	 */
	public void clearRecent() {
		PreferenceHelper.removeBasics(appContext.getApplicationContext(),
				R.string.pref_basic_recent_issue);
	}


	public void saveRecent(String lastIssueId, String lastDigasId, float scrollPosition) {
		AppLog.debug("updateRecent: lastIssueId=" + lastIssueId
				+ ", lastDigasId=" + lastDigasId
				+ ", scrollPosition=" + scrollPosition);
		// Stored as the string form of TaggedValue, which loadRecent passes back to the
		// TaggedValue string constructor.
		PreferenceHelper.putBasicsString(appContext.getApplicationContext(),
				R.string.pref_basic_recent_issue,
				new TaggedValue(lastIssueId, lastDigasId, scrollPosition).toString());
	}


	public TaggedValue loadRecent() {

		String data = PreferenceHelper.getBasicsString(appContext.getApplicationContext(),
				R.string.pref_basic_recent_issue, "");

		TaggedValue recent = new TaggedValue(data);

		AppLog.debug("getRecent: lastIssueId=" + recent.key
				+ ", lastDigasId=" + recent.value
				+ ", scrollPosition=" + recent.scrollPosition);

		// A missing key or the literal text "null" counts as no saved position, so callers get
		// null.
		if (recent.key == null) {
			return null;
		}

		if (recent.key.equals("null")) {
			return null;
		}

		// A missing or "null" digas id is turned into an empty string, while the issue id stays
		// usable.
		if (recent.value == null) {
			recent.value = "";
		}

		if (recent.value.equals("null")) {
			recent.value = "";
		}

		return recent;

	}


	public void openRecentArticle() {

		TaggedValue recent = loadRecent();
		if (recent == null) {
			return;
		}

		String issueId = recent.key;
		String digasId = recent.value;
		float scrollPosition = recent.scrollPosition;

		IssueStatusProvider issueStatus = IssueStatusProvider.getInstance(appContext.getApplicationContext());
		// Navigation is only requested while an issue is current; otherwise the loaded position is
		// not used.
		if (issueStatus.getCurrentIssue() != null) {
			IssueStatusProvider.getInstance(appContext.getApplicationContext()).setUpdateTime(0L);
			// The three extras carry the saved issue id, digas id and scroll progress to whatever
			// handles ACTION_NAVIGATE_TO_ARTICLE.
			Intent intent = new Intent("ACTION_NAVIGATE_TO_ARTICLE");
			intent.putExtra("EXTRA_READER_DIGAS_ID", digasId);
			intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
			intent.putExtra("EXTRA_READER_SCROLL_PROGRESS", scrollPosition);
			LocalBroadcastManager.getInstance(appContext.getApplicationContext()).sendBroadcast(intent);
		}

	}


	public ArticleMeta getCurrentNote() {
		return currentNote;
	}

	public void setCurrentNote(ArticleMeta currentNote) {
		this.currentNote = currentNote;
	}


	public boolean isSameModule() {
		// True when the two identifier string resources hold equal text.
		return appContext.getResources().getString(R.string.managermagazin_identifier).equals(appContext.getResources().getString(R.string.module_identifier));
	}
}
