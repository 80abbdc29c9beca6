/*
 * Checks one downloaded issue against the server's checksum list and removes or reloads whatever
 * differs. The constructor derives the issue and content directories from the article and fills
 * the URL placeholders. It then prepares the request with the caller's future. On comparison, a
 * changed shared or toc checksum deletes the whole issue and restarts the TOC download. Any other
 * md5 files found by scanning the content directory are compared one by one, and only the stale
 * subdirectories are deleted.
 */
package de.tordevo.rocket.model.backend.request.md5;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class IssueMd5Loader extends Md5SyncLoader {

	private String issueDir;
	private String contentDir;
	private String issueKey;
	/**
	 * Kept as a field and never cleared, so every scan adds to the entries found by earlier scans.
	 */
	private HashMap<String, String> localFileMd5s = new HashMap<String, String> ();
	
	public IssueMd5Loader(Context context, Article article, RequestFuture<JSONObject> listener) {
		String localBaseDir = FileHelper.getIssuesDirPath(context);
		// No separator is added here, so whatever getIssuesDirPath returns is used directly as the
		// prefix of the name publication_year_issue.
		this.issueDir = localBaseDir + article.getPublication()+"_"+article.getYear()+"_"+article.getIssueNumber();
		this.contentDir = issueDir + "/content";
		this.issueKey = article.getKey();

		String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
		String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");

		String reqUrl = context.getString(R.string.url_md5_issue).replace("#PERIODICAL#", article.getPublication()).replace("#VOLUME#", article.getYear()).replace("#ISSUE#", article.getIssueNumber());
		// Without a token the whole token parameter is removed from the URL rather than left
		// holding its placeholder.
		if (TextUtils.isEmpty(token)) {
			reqUrl = DataUtils.removeParam(reqUrl, "token");
		} else {
			reqUrl = reqUrl.replace("#TOKEN#", token);
		}

		IssueStatusProvider provider = IssueStatusProvider.getInstance(context);
		// A user with full access requests the full app id, while anyone else gets the teaser id's
		// checksums.
		if (provider.hasFullAccess()) {
			reqUrl = reqUrl.replace("#OPTION#", AppInfo.getInstance(context).getAppId());
		} else {
			reqUrl = reqUrl.replace("#OPTION#", AppInfo.getInstance(context).getTeaserAppId());
		}

		if (!TextUtils.isEmpty(baseUrl)) {
			reqUrl = reqUrl.replace("#BASEURL#", baseUrl);
		}			
		
		AppLog.debug("IssueRequest md5 reqUrl: "+reqUrl);
		load(context, reqUrl, listener);
	}

	@Override
	protected HashMap<String, String> getLocalMd5s() {
		HashMap<String, String> localMd5s = new HashMap<String, String> ();
		// The keys must match the server's JSON keys, because the base class looks each one up in
		// the server map.
		localMd5s.put("content/shared", FileHelper.readFileContent(this.contentDir+"/shared/md5"));
		localMd5s.put("content/toc", FileHelper.readFileContent(this.contentDir+"/toc/md5"));
		return localMd5s;
	}
	
	@Override
	public boolean refreshContent() {
		AppLog.debug("IssueRequest md5 check executeMandatory");

		// The whole issue is deleted before the TOC download is restarted, with the current access
		// level passed along.
		FileHelper.deleteRecursively(new File(this.issueDir));
		IssueStatusProvider provider = IssueStatusProvider.getInstance(context);
		boolean hasFullAccess = provider.hasFullAccess();
		LocalDownloadManager.getInstance(context).startDownloadTocIssue(issueKey, hasFullAccess);
		return true;
	}

	@Override
	protected HashMap<String, String> getLocalFileMd5s() {
		File contentDirHandle = new File(this.contentDir);
		if (contentDirHandle.exists() && contentDirHandle.isDirectory()) {
			scanDirectory(contentDirHandle);
		}
		return localFileMd5s;
	}


	@Override
	public void removeEntry(String key) {
		// Maps a key back to a path, so "content/toc" becomes contentDir + "/toc".
		FileHelper.deleteRecursively(new File(key.replace("content", this.contentDir)));
	}

	
	/**
	 * Descent stops at the first directory holding an md5 file, so directories below it are not
	 * scanned, and plain files are ignored. For example, contentDir/toc/md5 is stored under the
	 * key "content/toc".
	 */
	public void scanDirectory(File directory) {
		if (directory.isDirectory()) {
			File md5File = new File(directory, "md5");
			if (md5File.exists()) {
				String key = md5File.getPath().replace(this.contentDir, "content").replace("/md5", "");
				localFileMd5s.put(key, FileHelper.readFileContent(md5File.getPath()));
			} else {
				File[] files = directory.listFiles();
				for (File file : files) {
					scanDirectory(file);
				}
			}
		}
	}
	
	
}
