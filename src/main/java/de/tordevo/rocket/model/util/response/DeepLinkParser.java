package de.tordevo.rocket.model.util.response;

import android.content.Context;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.PageView;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DeepLinkParser {

	/**
	 * Returns null unless the link contains the deep_link_protokol prefix followed by "reader" or
	 * "show#", and text after '#'. reader is checked first, so a link matching both is handled as
	 * reader.
	 */
	public static PageView parseDeepLink(Context context, String deepLink, String defaultPeriodical) {

		PageView deepLinkData = new PageView();

		AppLog.debug("parseDeepLink: url=" + deepLink);
		if (deepLink.contains(context.getString(R.string.deep_link_protokol) + "reader")) {
			deepLinkData.setAction(PageView.ACTION_OPEN_ISSUE);
			// Check deep link action: Reader
			AppLog.debug("parseDeepLink: action=reader");
			// A link without text after '#' names no issue and is not handled.
			String[] fragment = deepLink.split("#");
			if (fragment.length < 2) {
				return null;
			}
			String link = fragment[1];
			String[] params = link.split("&");
			for (int i = 0; i < params.length; i++) {
				if (params[i].contains("j=")) {
					String volume = params[i].substring("j=".length());
					deepLinkData.setVolume(volume);
					AppLog.debug("parseDeepLink: volume=" + deepLinkData.getVolume());
				}
				if (params[i].contains("h=")) {
					String issue = params[i].substring("h=".length());
					deepLinkData.setIssueNumber(issue);
					AppLog.debug("parseDeepLink: issue=" + deepLinkData.getIssueNumber());
				}
				if (params[i].contains("a=")) {
					String article = params[i].substring("a=".length());
					deepLinkData.setDigasId(article);
					AppLog.debug("parseDeepLink: article=" + deepLinkData.getDigasId());
				}
				if (params[i].contains("p=")) {
					String periodical = params[i].substring("p=".length());
					deepLinkData.setPeriodical(periodical);
					AppLog.debug("parseDeepLink: periodical=" + deepLinkData.getPeriodical());
				}
				// The default fills in only while no p= has been seen, and a later p= parameter
				// still overrides it.
				if (deepLinkData.getPeriodical() == null) {
					deepLinkData.setPeriodical(defaultPeriodical);
					AppLog.debug("parseDeepLink: set default periodical=" + deepLinkData.getPeriodical());
				}
			}
			// The issue id becomes periodical_volume_issue, e.g. p=AB, j=2021, h=5 gives
			// "AB_2021_5". An absent part appears as "null".
			deepLinkData.setIssueId(deepLinkData.getPeriodical() + "_" + deepLinkData.getVolume() + "_" + deepLinkData.getIssueNumber());
			// Names holding a path separator never reach the folder lookup. installed records
			// whether this issue folder already exists on disk.
			if (isPlainName(deepLinkData.getIssueId())) {
				String issueFolder = FileHelper.getIssueContentUrl(context, deepLinkData.getIssueId(), "", true, "");
				File folder = new File(issueFolder);
				AppLog.debug("parseDeepLink: folder=" + folder.toString());
				AppLog.debug("parseDeepLink: folder exists = " + folder.exists());
				if (folder.exists()) {
					deepLinkData.setInstalled(true);
				} else {
					deepLinkData.setInstalled(false);
				}
			} else {
				deepLinkData.setInstalled(false);
			}
			AppLog.debug("parseDeepLink: installed=" + deepLinkData.isInstalled());
		} else if (deepLink.contains(context.getString(R.string.deep_link_protokol) + "show#")) {
			// Check deep link action: Show
			AppLog.debug("parseDeepLink: action=show");
			String[] fragment = deepLink.split("#");
			if (fragment.length < 2) {
				return null;
			}
			String link = fragment[1];
			String[] params = link.split("&");
			for (int i = 0; i < params.length; i++) {
				if (params[i].contains("j=")) {
					String volume = params[i].substring("j=".length());
					deepLinkData.setVolume(volume);
					AppLog.debug("parseDeepLink: volume=" + deepLinkData.getVolume());
				}
				if (params[i].contains("h=")) {
					String issue = params[i].substring("h=".length());
					deepLinkData.setIssueNumber(issue);
					AppLog.debug("parseDeepLink: issue=" + deepLinkData.getIssueNumber());
				}
				if (params[i].contains("p=")) {
					String periodical = params[i].substring("p=".length());
					deepLinkData.setPeriodical(periodical);
					AppLog.debug("parseDeepLink: periodical=" + deepLinkData.getPeriodical());
				}
				if (deepLinkData.getPeriodical() == null) {
					deepLinkData.setPeriodical(defaultPeriodical);
					AppLog.debug("parseDeepLink: set default periodical=" + deepLinkData.getPeriodical());
				}
				if (params[i].contains("external=")) {
					String external = params[i].substring("external=".length());
					Boolean shouldGoExternal = false;
					// external=1 sets external to true; any other integer, empty or non-numeric text
					// sets it to false.
					try {
						if (Integer.valueOf(external) == 1) {
							shouldGoExternal = true;
						}
					} catch (NumberFormatException e) {
						shouldGoExternal = false;
					}
					deepLinkData.setExternal(shouldGoExternal);
					AppLog.debug("parseDeepLink: external=" + deepLinkData.isExternal());
				}
				if (params[i].contains("url=")) {
					deepLinkData.setAction(PageView.ACTION_OPEN_URL);
					String nativeUrl = params[i].substring("url=".length());
					try {
						// The url value is percent-decoded as UTF-8 before being stored as the
						// url; a malformed escape leaves it as given.
						nativeUrl = URLDecoder.decode(nativeUrl, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}
					deepLinkData.setUrl(nativeUrl);
					AppLog.debug("parseDeepLink: url=" + deepLinkData.getUrl());
				} else {
					deepLinkData.setAction(PageView.ACTION_OPEN_ISSUE);
				}
				// In the show branch, issue id and installed are recomputed after every parameter,
				// so the final values reflect all parameters read.
				deepLinkData.setIssueId(deepLinkData.getPeriodical() + "_" + deepLinkData.getVolume() + "_" + deepLinkData.getIssueNumber());
				if (isPlainName(deepLinkData.getIssueId())) {
					String issueFolder = FileHelper.getIssueContentUrl(context, deepLinkData.getIssueId(), "", true, "");
					File folder = new File(issueFolder);
					AppLog.debug("parseDeepLink: folder=" + folder.toString());
					if (folder.exists()) {
						deepLinkData.setInstalled(true);
					} else {
						deepLinkData.setInstalled(false);
					}
				} else {
					deepLinkData.setInstalled(false);
				}
				AppLog.debug("parseDeepLink: installed=" + deepLinkData.isInstalled());
			}
		} else {
			deepLinkData = null;
		}
		return deepLinkData;
	}

	private static boolean isPlainName(String name) {
		// Rejects both slash kinds as well as the platform separator.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0;
	}

}
