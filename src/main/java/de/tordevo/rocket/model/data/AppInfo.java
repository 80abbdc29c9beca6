/*
 * Holds app-wide values: package name, version code and name, a URL-encoded device-plus-version
 * string, a build type flag and a market name. It also builds cover and background image URLs by
 * filling placeholders in string resource templates with a stored base URL, issue ids, a width and
 * an optional token. initVersionParameters fills the version fields and switches AppLog on or off.
 * Until it runs, the version getters return the field defaults. The context is a static field
 * shared by every instance.
 */
package de.tordevo.rocket.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppInfo {

	private static AppInfo instance;
	/**
	 * Static, so each new AppInfo overwrites the context that all instances use.
	 */
	private static Context context;
	private String encodedVersion;
	private int versionCode;
	private String versionName;
	private String packageName;
	private String market = "google";
	/**
	 * 1 for a normal build, 2 for a preview build; 0 until initVersionParameters sets it.
	 */
	private int buildType;
	
	public AppInfo(Context c) {
		context = c;
	} 
	
	/**
	 * Only the first call's context is used; later arguments are ignored once the instance exists.
	 */
	public static AppInfo getInstance(Context c) {
		if (instance == null) {
			instance = new AppInfo(c);
		}
		return instance;
	}
	
	/**
	 * typeId 1 picks the group label resource; any other value picks the single periodical label.
	 */
	public String getPeriodicalLabel(int typeId) {
		return (typeId == 1) ? 
				context.getString(R.string.param_group_periodical) : 
				context.getString(R.string.param_periodical);
	}
	
	/**
	 * Determines all information about the app
	 * and its version.
	 */
	public void initVersionParameters(boolean forceDebugging) {
		// Example: versionName "3.1-preview" with forceDebugging false gives buildType 2 and
		// logging off, while "3.1-debug" gives buildType 1 and logging on. Forcing sets both.
		try {
			AppLog.debug("setDeviceVersionParameters isDebugBuild: " + forceDebugging);
			packageName = context.getPackageName();
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			// URLEncoder turns spaces into "+", so a device id "maker_dev" with version "3.1 beta"
			// becomes "maker_dev_3.1+beta".
			encodedVersion = URLEncoder.encode(AppInfo.getDeviceId() + "_" + versionName, "utf-8");
			// 2 marks a preview build
			buildType = 1;
			// Reset before the checks, so a second call can also switch logging off again.
			AppLog.enabled = false;
			if (versionName != null) {
				if (versionName.contains("preview") || forceDebugging) {
					buildType = 2;
				}
				if (versionName.contains("debug") || forceDebugging) {
					AppLog.enabled = true;
				} 
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The assignments after the failing call are skipped, so versionName, encodedVersion,
			// buildType and logging keep their earlier values.
			versionCode = -1;
		} catch (UnsupportedEncodingException e) {
			// buildType and the logging flag are not set in this case, since the exception comes
			// before them.
			encodedVersion = "";
			e.printStackTrace();
		}
	}
	
	public String getCoverUrl(String periodical, String volume, String issue, int width) {
		String url = context.getResources().getString(R.string.url_get_single_cover);
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		
		// Placeholders are filled only when the base URL and all three ids are non-empty;
		// otherwise the raw template is kept, apart from the token handling below.
		if (!TextUtils.isEmpty(baseUrl) && 
				!TextUtils.isEmpty(periodical) && 
				!TextUtils.isEmpty(issue) && 
				!TextUtils.isEmpty(volume)) {
			
			url = url.replace("#BASEURL#", baseUrl);
			url = url.replace("#PERIODICAL#", periodical);
			url = url.replace("#VOLUME#", volume);
			url = url.replace("#ISSUE#", issue);
			url = url.replace("#COVER_WIDTH#", "" + width);
			
		}
		
		// With a stored token the #TOKEN# placeholder is filled; without one,
		// DataUtils.removeParam is given the name "token" and the URL.
		String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");
		if (!TextUtils.isEmpty(token)) {
			url = url.replace("#TOKEN#", token);
		} else {
			url = DataUtils.removeParam(url, "token");
		}
		
		return url;
	}
	
	public String getBackgroundUrl(Article article, int width) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getString(R.string.PREFERENCES_BASICS), 0);
		String url = context.getResources().getString(R.string.url_get_single_background);
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		// A null article returns the unfilled template. Unlike getCoverUrl, this method checks for
		// null, not empty, and appends the token instead of replacing a placeholder.
		if (article != null) {
			String volume = article.getYear();
			String issue = article.getIssueNumber();
			// Used when the article has no publication.
			String pubName = "PERIODICAL";
			if (article.getPublication() != null) {
				pubName = article.getPublication();
			}
			if (baseUrl != null && volume != null && issue != null) {
				url = url.replace("#BASEURL#", baseUrl);
				url = url.replace("#PERIODICAL#", pubName);
				url = url.replace("#VOLUME#", volume);
				url = url.replace("#ISSUE#", issue);
				url = url.replace("#BACKGROUND_WIDTH#", "" + width);
				if (sharedPreferences != null) {
					// Reads the same token key as getCoverUrl, here straight from the preferences
					// file named by PREFERENCES_BASICS.
					String token = sharedPreferences.getString(context.getString(R.string.pref_basic_token), "");
					if (!TextUtils.isEmpty(token)) {
						url = url + "&token=" + token;
					} 
				}
			}
			// The logged URL has its token parameter, if any, removed. It is logged even when no
			// substitution took place.
			AppLog.errorTagged("SPIEGEL", "background URL: " + (url.contains("token") ? DataUtils.removeParam(url, "token") : url));
		}
		return url;
	}

	
	public static String getManufacturer() {
	    return Build.MANUFACTURER;
	}

	public static String getDevice() {
	    return Build.DEVICE;
	}	

	/**
	 * Joins Build.MANUFACTURER and Build.DEVICE with "_"; initVersionParameters uses it as the
	 * prefix of encodedVersion.
	 */
	public static String getDeviceId() {
		return getManufacturer() + "_" + getDevice();
	}	
	
	public void setMarket(String market) {
		this.market = market;
	}

	public String getMarket() {
		return market;
	}
	

	public String getAppId() {
		return "app3";

	}
	
	public String getTeaserAppId() {
		return "app3_teaser";

	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public String getVersionName() {
		return versionName;
	}

	public String getEncodedVersion() {
		return encodedVersion;
	}
	
	public int getBuildType() {
		return buildType;
	}


}
