/*
 * Runs one-time preference and file migrations when the installed app version is newer than the
 * last migrated one. getInstance builds a single instance on the application context, which opens
 * the basics preference file and reads the package version code. migrate then walks every version
 * after the stored one up to that code, runs any steps tied to a version, and stores the current
 * code so those steps are not repeated. The helpers move old keys through PreferenceHelper, drop
 * obsolete keys and files, and copy login data into the AccountStore user record.
 */
package de.tordevo.rocket.model.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data2.FileInfo;

import java.io.File;

public class PrefsMigrator {
	private final static String logTag = "PrefsMigrator";
	private static PrefsMigrator instance;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Stays 0 if the package lookup fails; migrate then runs no steps and stores 0.
	 */
	private int versionCode;

	private PrefsMigrator(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(this.context.getString(R.string.PREFERENCES_BASICS_V2), Context.MODE_PRIVATE);
		try {
			versionCode = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.debugTagged(logTag, "Package not found - this error is not possible, because it's the current app");
		}
	}

	public synchronized static PrefsMigrator getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton does not hold on to the caller's
			// context.
			instance = new PrefsMigrator(context.getApplicationContext());
		}
		return instance;
	}

	public void migrate() {
		// Example: stored 349 and versionCode 360 makes the loop visit 350 to 360, running the 350
		// block once; a stored value of 350 or more skips it.
		for (int version = PreferenceHelper.getBasicsInt(context, R.string.pref_basic_updated, 0) + 1; version <= versionCode; version++) {
			switch (version) {
			case 350:
				migrateTokenPrefs();
				clearOldPrefs();
				deleteLegacyFiles();
				// migrate the old login data; flag the update notice if a user was logged in
				if (migrateLoginData()) {
					setPrefTrue(R.string.pref_basic_show_update_300);
				}
				break;
			default:
				break;
			}
		}
		PreferenceHelper.putBasicsInt(context, R.string.pref_basic_updated, versionCode);
	}

	/**
	 * The old key is removed with a synchronous commit before the new value is written; a missing
	 * key with a null default writes nothing.
	 */
	private void moveStringPref(SharedPreferences prefs, String oldPrefName, int newPrefId, String defaultValue) {
		SharedPreferences.Editor editor = prefs.edit();
		String val = prefs.getString(oldPrefName, defaultValue);
		editor.remove(oldPrefName).commit();
		if (val != null)
			PreferenceHelper.putBasicsString(context, newPrefId, val);
	}

	/**
	 * Reads the value stored under the new key's own name and rewrites it through
	 * PreferenceHelper; no key is removed.
	 */
	private void moveBooleanPref(SharedPreferences prefs, int newPrefId, boolean defaultValue) {
		PreferenceHelper.putBasicsBoolean(context, newPrefId, prefs.getBoolean(context.getString(newPrefId), defaultValue));
	}

	private void deleteLegacyFiles() {
		File oldDatabase = context.getDatabasePath("spiegel.db3");
		if (oldDatabase != null && oldDatabase.exists()) {
			// Deletes files in the database directory whose names contain that text, then the old
			// database itself.
			for (File fileLocalytics : oldDatabase.getParentFile().listFiles()) {
				if (fileLocalytics.isFile() && fileLocalytics.getName().contains("com.localytics.android")) {
					fileLocalytics.delete();
				}
			}
			oldDatabase.delete();
		}
		// Delete the old Directories
		String path = FileHelper.getCacheDirPath(context);
		if (path != null)
			FileHelper.deleteRecursively(new File(path));
		path = FileHelper.getIssuesDirPath(context);
		if (path != null)
			FileHelper.deleteRecursively(new File(path));
		// Only the tmp folder below the files directory is removed, not the directory itself.
		path = FileHelper.getFilesDirPath(context);
		if (path != null)
			FileHelper.deleteRecursively(new File(path + "tmp/"));
	}

	// Migrate login info from the shared prefs into the account store.
	private boolean migrateLoginData() {
		AccountStore accountStore = AccountStore.getInstance(context);
		FileInfo userInfo = accountStore.getUser();
		userInfo.filePath = prefs.getString("username", null); // username
		userInfo.fileName = prefs.getString("password", null); // password
		userInfo.url = prefs.getString("sid", null);
		userInfo.type = prefs.getString("pref_basic_last_ghost_id", null); // last ghost id
		userInfo.checksum = prefs.getString("pref_basic_last_ghost_password", null); // last ghost password
		String customerType = prefs.getString("last_customer_type", null); // type
		// Matching ignores case, so "Subscriber" gives 3; any other non-null text gives 0, and a
		// null type leaves version unchanged.
		if (customerType != null) {
			if ("anonymous buyer".equalsIgnoreCase(customerType)) {
				userInfo.version = 1;
			} else
				if ("subscriber".equalsIgnoreCase(customerType)) {
					userInfo.version = 3;
				} else
					if ("registered buyer".equalsIgnoreCase(customerType)) {
						userInfo.version = 2;
					} else
						userInfo.version = 0;
		}
		// The user is saved before the source keys are removed.
		accountStore.saveUser();
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("username");
		edit.remove("password");
		edit.remove("sid");
		edit.remove("pref_basic_last_ghost_id");
		edit.remove("pref_basic_last_ghost_password");
		edit.remove("last_customer_type");
		edit.apply();
		// true if a username was set
		return (userInfo.filePath != null);
	}

	private void migrateTokenPrefs() {
		moveStringPref(prefs, "token", R.string.pref_basic_token, null);
		moveStringPref(prefs, "baseurl", R.string.pref_basic_base_url, null);
		moveBooleanPref(prefs, R.string.pref_basic_has_seen_tracking_info, false);
		moveBooleanPref(prefs, R.string.pref_basic_allow_tracking_by_server, false);
	}

	private void clearOldPrefs() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("pref_basic_last_app_start");
		editor.remove("pref_basic_last_issueid");
		editor.remove("last_teaser_list");
		editor.remove("lastteaserupdate");
		editor.remove("last_issue_bytes");
		editor.remove("publications_bytes");
		editor.remove("currentarticle");
		editor.remove("currentissue");
		editor.remove("currentpage");

		// The list holds ids joined by '#': "12#15" removes abo_for_issueid_12 and
		// abo_for_issueid_15.
		String list = prefs.getString("issuelist", null);
		if (list != null) {
			for (String s : list.split("#")) {
				editor.remove("abo_for_issueid_" + s);
			}
		}
		editor.remove("issuelist");

		// All queued removals, including the per-issue keys, take effect together here.
		editor.apply();
	}

	private void setPrefTrue(int pref) {
		PreferenceHelper.putBasicsBoolean(context, pref, true);
	}
}
