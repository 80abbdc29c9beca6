/*
 * Builds the checksum request for the shared and common content and, when a checksum no longer
 * matches, reloads the common package. The constructor only prepares the request through load;
 * nothing is sent here, so the caller has to take it from getRequest and queue it. The response
 * then goes to the base class comparison, which reads the two md5 files on disk through
 * getLocalMd5s and calls refreshContent on the first mismatch.
 */
package de.tordevo.rocket.model.backend.request.md5;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.services.DownloadService;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;

import java.io.File;
import java.util.HashMap;

public class CommonMd5Loader extends Md5SyncLoader {

	public CommonMd5Loader(Context context) {
		String url = "";
		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		String dataUrl = context.getString(R.string.url_md5_common);
		// With no base URL set, the string resource is used unchanged, so its placeholders stay in
		// the URL.
		if (!TextUtils.isEmpty(baseUrl)) {
			url = dataUrl.replace("#BASEURL#", baseUrl).replace("#PERIODICAL#", AppInfo.getInstance(context).getPeriodicalLabel(0).toLowerCase());
		} else {
			url = dataUrl;
		}
		// Passing null makes the base class handle the response itself, which is what leads to the
		// md5 comparison and refreshContent.
		load(context, url, null);
	}

	@Override
	protected HashMap<String, String> getLocalMd5s() {
		HashMap<String, String> localMd5s = new HashMap<String, String> ();
		localMd5s.put("content/shared", FileHelper.readFileContent(FileHelper.getSharedContentUrl(context, "md5", true, null)));
		localMd5s.put("content/common", FileHelper.readFileContent(FileHelper.getCommonContentUrl(context, "md5", true, null)));
		return localMd5s;
	}

	@Override
	protected boolean refreshContent() {
		// The old package is deleted before the service starts, so the download fills an empty
		// directory.
		FileHelper.deleteRecursively(new File(FileHelper.getCommonPackageDir(context)));
		Intent commonServiceIntent = new Intent(context, DownloadService.class);
		commonServiceIntent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 6);
		context.startService(commonServiceIntent);
		return true;
	}
}
