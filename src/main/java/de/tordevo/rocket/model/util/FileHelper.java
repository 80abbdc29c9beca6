/*
 * Builds local paths and download URLs for issue packages, the common package and cover assets,
 * and does the file work around them: unpacking tar archives, reading text and TOC files,
 * measuring folders and deleting them. Every path starts from the external files or cache
 * directory, so the getters return null without external storage. The issue deletion methods do
 * the disk and database work on an AsyncTask background thread. Back on the main thread they reset
 * the in-memory TOC and download state through IssueStatusProvider and LocalDownloadManager, send
 * local broadcasts and may start a TOC download again. savePng and moveCoverImagesToIssueFolder
 * share the cache naming <cache><issueId>.png, so a cover saved before its issue folder exists can
 * be moved into it later.
 */
package de.tordevo.rocket.model.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.Paths;
import de.tordevo.rocket.model.data2.TocResponse;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.IssuesTable;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths and file operations for the downloaded content. Layout below the external files dir:
 * issues/<periodical>_<volume>_<issue>/content/{toc,shared,<digasId>} for the issue packages,
 * issues/<issueId>/{Cover,Video} for the cover assets and common_package/content/{common,shared}
 * for the common package. Directory getters end with "/" and are null without external storage.
 */
public class FileHelper {

    /**
     * Tag that every AppLog.debugTagged call of this class logs under.
     */
    private static final String TAG = "FileHelper";

    /**
     * The trailing slash lets callers append relative names directly; for example /x/files becomes
     * /x/files/, and getIssuesDirPath then yields /x/files/issues/.
     */
    public static String getFilesDirPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir.getPath() + "/" : null;
    }

    /**
     * Same trailing-slash form as the files dir. savePng writes into it and
     * moveCoverImagesToIssueFolder reads from it, so both must keep using this getter.
     */
    public static String getCacheDirPath(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir.getPath() + "/" : null;
    }

    /**
     * A null files dir propagates as null instead of producing a relative "issues/" path.
     */
    public static String getIssuesDirPath(Context context) {
        String filesDir = getFilesDirPath(context);
        return filesDir != null ? filesDir + "issues/" : null;
    }

    /**
     * Same directory as LocalDownloadManager.getCommonPackageDirectory, which the download service
     * unpacks the common package into.
     */
    public static String getCommonPackageDir(Context context) {
        // Unlike the other directory getters this one has no trailing slash, which is why
        // getCommonContentUrl and getSharedContentUrl prepend "/content/...".
        String filesDir = getFilesDirPath(context);
        return filesDir != null ? filesDir + "common_package" : null;
    }

    /**
     * <issues>/<issueId>/content/<subPath>, then "/" + fileName unless fileName is empty. With
     * asFilePath false a file:// URL for a web view is returned.
     */
    public static String getIssueContentUrl(Context context, String issueId, String subPath, boolean asFilePath, String fileName) {
        return buildPath(getIssuesDirPath(context) + issueId + "/content/" + subPath, asFilePath, fileName);
    }

    public static String getCommonContentUrl(Context context, String subPath, boolean asFilePath, String fileName) {
        // Files unpacked from the common package's own common folder.
        return buildPath(getCommonPackageDir(context) + "/content/common/" + subPath, asFilePath, fileName);
    }

    public static String getSharedContentUrl(Context context, String subPath, boolean asFilePath, String fileName) {
        // Same as getCommonContentUrl but for the shared folder of the common package, which is
        // separate from an issue's content/shared folder.
        return buildPath(getCommonPackageDir(context) + "/content/shared/" + subPath, asFilePath, fileName);
    }

    private static String buildPath(String path, boolean asFilePath, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            path += "/" + fileName;
        }
        return asFilePath ? path : "file://" + path;
    }

    /**
     * The common package counts as downloaded once its common folder has been unpacked.
     */
    public static boolean isContentDownloaded(Context context) {
        // Only the presence of <common_package>/content/common/ is tested, not its contents, so a
        // partly unpacked package also counts as downloaded.
        return new File(getCommonContentUrl(context, "", true, null)).exists();
    }

    /**
     * Local file of a cover asset ("Cover", "Background" or "Video") in the issue folder. Callers
     * check whether it exists and fall back to the remote URL.
     */
    public static String getCoverImagePath(Context context, Article issue, String kind) {
        // Example: key "per_12_3" with kind "Cover" gives <files>/issues/per_12_3/Cover, with no
        // file extension. Cover assets sit beside content/, so deleteTocAndArticles keeps them
        // while deleteIssue removes them with the folder.
        return getIssuesDirPath(context) + issue.getKey() + "/" + kind;
    }

    /**
     * Must be the path HomeCoverFragment plays from, so it is the "Video" cover asset path.
     */
    public static String getVideoPath(Context context, Article issue, String kind) {
        // The kind argument is passed through unchanged; only the "Video" kind yields the path the
        // video is moved to.
        return getCoverImagePath(context, issue, kind);
    }

    /**
     * Moves the cover assets of the current issue that were cached before its folder existed:
     * the archive cover (<cache><issueId>.png) and the cover video (<cache><md5 of its url>).
     * Assets already in the issue folder are kept.
     */
    public static void moveCoverImagesToIssueFolder(Context context) {
        Article issue = IssueStatusProvider.getInstance(context).getCurrentIssue();
        // Without a current issue there is no target folder, so the cached files stay where they
        // are.
        if (issue == null) {
            return;
        }
        String cacheDir = getCacheDirPath(context);
        // The archive cover is keyed by the issue key, matching the name savePng uses for that
        // key.
        moveFile(new File(cacheDir + issue.getKey() + ".png"), new File(getCoverImagePath(context, issue, "Cover")));
        // The video is moved only when the issue has a cover video with a non-empty URL, because
        // the cache file name is derived from that URL via DataUtils.md5.
        if (issue.getCoverVideo() != null && !TextUtils.isEmpty(issue.getCoverVideo().getUrl())) {
            moveFile(new File(cacheDir + DataUtils.md5(issue.getCoverVideo().getUrl())), new File(getVideoPath(context, issue, "Video")));
        }
    }

    private static void moveFile(File source, File target) {
        // An existing target always wins and the cached source is left in place. mkdirs creates
        // the issue folder if it is not there yet.
        if (source.exists() && !target.exists()) {
            target.getParentFile().mkdirs();
            // The rename result is only logged; on failure the source stays in the cache, and a
            // later call tries again.
            boolean moved = source.renameTo(target);
            AppLog.debugTagged(TAG, "moveFile " + source + " -> " + target + ": " + moved);
        }
    }

    /**
     * Download URL of an issue package: pkg is Paths.TOC for the toc package (toc + shared) or a
     * digas id for one article. ownsIssue asks for the full content, otherwise the teaser.
     */
    public static String getDownloadFilePath(Context context, String issueId, String pkg, boolean ownsIssue) {
        // Both preferences default to "", which the empty checks below treat as unset.
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String token = PreferenceHelper.getBasicsString(context, R.string.pref_basic_token, "");

        String url;
        // Paths.TOC selects the TOC template. Any other pkg is taken as a digas id and replaces
        // #DIGASID# in the article template.
        if (Paths.TOC.equals(pkg)) {
            url = context.getString(R.string.url_download_toc);
        } else {
            url = context.getString(R.string.url_download_article).replace("#DIGASID#", pkg);
        }

        // The issue id is periodical_volume_issue.
        String[] parts = issueId.split("_");
        // Example: "per_12_3" fills #PERIODICAL# with per, #VOLUME# with 12 and #ISSUE# with 3.
        // Parts after the third are ignored. An id with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        url = url.replace("#PERIODICAL#", parts[0]).replace("#VOLUME#", parts[1]).replace("#ISSUE#", parts[2]);

        // Without a token the whole token parameter is removed through DataUtils.removeParam
        // rather than left as #TOKEN#.
        if (TextUtils.isEmpty(token)) {
            url = DataUtils.removeParam(url, "token");
        } else {
            url = url.replace("#TOKEN#", token);
        }

        // The #OPTION# value is what chooses between the full and the teaser package: the app id
        // for owners, the teaser app id otherwise.
        if (ownsIssue) {
            url = url.replace("#OPTION#", AppInfo.getInstance(context).getAppId());
        } else {
            url = url.replace("#OPTION#", AppInfo.getInstance(context).getTeaserAppId());
        }

        // With no stored base URL the #BASEURL# placeholder is left in the URL as it is.
        if (!TextUtils.isEmpty(baseUrl)) {
            url = url.replace("#BASEURL#", baseUrl);
        }

        AppLog.debugTagged(TAG, "getDownloadFilePath: " + issueId + " " + pkg + " full: " + ownsIssue);
        return url;
    }

    /**
     * Download URL of the common package pkg. Like the common md5 URL it carries no token, and
     * base URL and periodical are only filled in when the base URL is known.
     */
    public static String getCommonDownloadUrl(Context context, String pkg) {
        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        // pkg only fills #PACKAGE#; no token or option placeholder is handled here.
        String url = context.getString(R.string.url_download_common).replace("#PACKAGE#", pkg);
        if (!TextUtils.isEmpty(baseUrl)) {
            // The periodical label at index 0 is lowercased before insertion. Both placeholders
            // stay untouched while the base URL is empty.
            url = url.replace("#BASEURL#", baseUrl).replace("#PERIODICAL#", AppInfo.getInstance(context).getPeriodicalLabel(0).toLowerCase());
        }
        AppLog.debugTagged(TAG, "getCommonDownloadUrl: " + url);
        return url;
    }

    /**
     * Unpacks a tar archive into destDir. An entry that would end up outside destDir stops the
     * extraction with an IOException.
     */
    public static boolean untarFile(String archive, String destDir) throws IOException, ArchiveException {
        File dest = new File(destDir);
        // The separator is appended so the prefix check rejects sibling folders. Example: dest
        // /a/b and entry "../b2/x" resolve to /a/b2/x, which does not start with /a/b/ although it
        // does start with /a/b.
        String destPath = dest.getCanonicalPath() + File.separator;

        InputStream in = new BufferedInputStream(new FileInputStream(archive));
        // The TAR format is named explicitly instead of being detected from the stream.
        ArchiveInputStream<? extends ArchiveEntry> tarIn = new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, in);
        try {
            ArchiveEntry entry;
            byte[] buffer = new byte[4096];
            // After getNextEntry, tarIn.read returns -1 at the end of the current entry, so the
            // inner loop copies exactly one entry's bytes.
            while ((entry = tarIn.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    // Entries written before the rejected one stay on disk, since nothing is
                    // rolled back.
                    throw new IOException("tar entry outside of target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parents are created here because an archive may omit directory entries or
                    // list a file before its directory.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int bytesRead;
                        while ((bytesRead = tarIn.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // The archive stream is closed even when an entry is rejected or a write fails.
            tarIn.close();
        }
        AppLog.debugTagged(TAG, "untarFile " + archive + " -> " + destDir);
        // It only ever returns true; every failure surfaces as an exception instead.
        return true;
    }

    /**
     * Whole file as UTF-8 text, or null if it cannot be read (e.g. it does not exist).
     */
    public static String readTextFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8
                // character split across two 4096-byte reads still decodes correctly.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            AppLog.debugTagged(TAG, "readTextFile " + path + ": " + e.toString());
            return null;
        }
    }

    /**
     * Content of a small value file such as an md5 file, without surrounding whitespace; null if
     * the file cannot be read, which the md5 check treats as "no local value".
     */
    public static String readFileContent(String path) {
        String content = readTextFile(path);
        // Example: a file holding "abc\n" yields "abc", so a trailing newline does not break an
        // md5 comparison.
        return content != null ? content.trim() : null;
    }

    /**
     * The issue TOC from <issue>/content/toc/toc.json, or null if there is none.
     */
    public static TocResponse loadToc(Context context, String issueId) {
        // This resolves to <issues>/<issueId>/content/<Paths.TOC_DIR>/toc.json.
        String path = getIssueContentUrl(context, issueId, Paths.TOC_DIR, true, "toc.json");
        // The existence check keeps a missing TOC from reaching the parser; parsing itself is left
        // to SpiegelResponseParser with the issue id.
        if (!new File(path).exists()) {
            return null;
        }
        return SpiegelResponseParser.parseSourcedResponse(path, issueId);
    }

    public static List<String> listIssueDirectories(File dir) {
        List<String> names = new ArrayList<String>();
        // listFiles returns null for a missing directory or a read error, which yields an empty
        // list. Plain files are skipped, so only issue folder names are returned.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    public static int getIssueSizeMb(Context context, String issueId) {
        long bytes = getSize(new File(getIssuesDirPath(context) + issueId));
        // Example: 3,670,016 bytes / 1,048,576 = 3.5, which rounds to 4. A missing folder has
        // length 0 and gives 0.
        return Math.round(bytes / (1024f * 1024f));
    }

    private static long getSize(File file) {
        // Only file lengths are summed; a directory adds nothing beyond its children.
        if (file.isDirectory()) {
            long size = 0;
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    size += getSize(child);
                }
            }
            return size;
        }
        return file.length();
    }

    public static boolean deleteFile(String path) {
        // File.delete removes only a file or an empty directory; use deleteRecursively for
        // folders.
        return new File(path).delete();
    }

    /**
     * Deletes a file or a whole directory tree.
     */
    public static boolean deleteRecursively(File file) {
        // Children go first because File.delete fails on a non-empty directory. Their results are
        // ignored, so the return value only reports whether the top file or folder itself is gone.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Deletes everything in dir except its "shared" folder. A missing dir counts as success.
     */
    public static boolean deleteRecursivelyExceptShared(File dir) {
        boolean success = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Example: content/ holding toc, shared and 123 loses toc and 123. A failure makes
                // the result false but does not stop the loop.
                if (!"shared".equals(file.getName())) {
                    success &= deleteRecursively(file);
                }
            }
        }
        return success;
    }

    /**
     * Deletes the whole issue folder and resets its download and read state in the database.
     * Receivers of ACTION_NOTIFY_ISSUE_DELETED read the id from the extra "ACTION_ISSUE_SELECTED".
     * With reloadToc the TOC of the issue is downloaded again afterwards.
     */
    public static void deleteIssue(Context context, final String issueId, final boolean reloadToc) {
        // The application context is used because the AsyncTask may outlive the caller.
        final Context appContext = context.getApplicationContext();
        final IssueStatusProvider provider = IssueStatusProvider.getInstance(appContext);
        // The in-memory TOC is dropped only if its first entry belongs to this issue; a null or
        // empty entry list leaves it alone.
        TocResponse toc = provider.getCurrentToc();
        if (toc != null && toc.getToc() != null && toc.getToc().size() > 0 && issueId.equals(toc.getToc().get(0).getIssueId())) {
            provider.setCurrentToc(null);
        }
        // Download state is reset only when the download manager is working on the issue being
        // deleted.
        if (issueId.equals(LocalDownloadManager.getInstance(appContext).getCurrentIssueId())) {
            LocalDownloadManager.getInstance(appContext).resetState();
        }

        // Folder and database cleanup run in the background. The broadcast and reload happen in
        // onPostExecute, so receivers only hear of the deletion after it has finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                removeIssue(appContext, issueId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                sendIssueDeleted(appContext, issueId);
                if (reloadToc) {
                    // The re-download asks for full or teaser content according to
                    // provider.hasFullAccess.
                    LocalDownloadManager.getInstance(appContext).startDownloadTocShared(issueId, provider.hasFullAccess());
                }
            }
        }.execute();
    }

    private static void removeIssue(Context context, String issueId) {
        AppLog.debugTagged(TAG, "removeIssue: " + issueId);
        // The folder goes first, then RocketDatabase.resetIssue clears the issue's stored state.
        deleteRecursively(new File(getIssuesDirPath(context) + issueId));
        RocketDatabase.resetIssue(context, issueId);
    }

    private static void sendIssueDeleted(Context context, String issueId) {
        Intent intent = new Intent("ACTION_NOTIFY_ISSUE_DELETED");
        // The issue id travels under the extra key "ACTION_ISSUE_SELECTED", as the deleteIssue
        // comment notes for receivers.
        intent.putExtra("ACTION_ISSUE_SELECTED", issueId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Deletes the downloaded preview (teaser) issues, except the given current issue. An issue
     * without a local TOC is left alone, since its variant is unknown.
     */
    public static void removeAllPreviewIssues(Context context, final Article currentIssue) {
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> removed = new ArrayList<String>();
                String issuesDir = getIssuesDirPath(appContext);
                // Without external storage nothing is scanned and nothing is broadcast.
                if (issuesDir == null) {
                    return removed;
                }
                for (String issueId : listIssueDirectories(new File(issuesDir))) {
                    // The current issue is compared by key with the folder names, which are issue
                    // keys.
                    if (issueId.equals(currentIssue.getKey())) {
                        continue;
                    }
                    TocResponse toc = loadToc(appContext, issueId);
                    // A TOC without meta counts as preview, matching the default of
                    // TocMeta.preview.
                    if (toc != null && (toc.getMeta() == null || toc.getMeta().isPreview())) {
                        removeIssue(appContext, issueId);
                        removed.add(issueId);
                    }
                }
                return removed;
            }

            @Override
            protected void onPostExecute(List<String> removed) {
                // Broadcasts are sent on the main thread, only after every removal has finished.
                for (String issueId : removed) {
                    sendIssueDeleted(appContext, issueId);
                }
            }
        }.execute();
    }

    /**
     * Deletes all issue folders. With reloadToc the TOC of issueId is downloaded again.
     */
    public static void deleteAllIssues(Context context, boolean reloadToc, String issueId) {
        // Unlike the other deletion methods this runs synchronously on the caller's thread and
        // sends no broadcast.
        Context appContext = context.getApplicationContext();
        String issuesDir = getIssuesDirPath(appContext);
        if (issuesDir != null) {
            deleteRecursively(new File(issuesDir));
        }
        onAllIssuesDeleted(appContext, reloadToc, issueId);
    }

    /**
     * The in-memory TOC and download state are cleared unconditionally. The reload needs both
     * reloadToc and a non-null issueId.
     */
    private static void onAllIssuesDeleted(Context context, boolean reloadToc, String issueId) {
        IssueStatusProvider provider = IssueStatusProvider.getInstance(context);
        provider.setCurrentToc(null);
        LocalDownloadManager.getInstance(context).resetState();
        if (reloadToc && issueId != null) {
            LocalDownloadManager.getInstance(context).startDownloadTocShared(issueId, provider.hasFullAccess());
        }
    }

    /**
     * Deletes the files of all issues and resets their download and read state in the database.
     * Unless silent, the loading overlay is shown meanwhile. With reloadCurrent the TOC of the
     * current issue is downloaded again.
     */
    public static void removeAllIssueData(Context context, final boolean silent, final boolean reloadCurrent) {
        final Context appContext = context.getApplicationContext();
        // The overlay is shown before the task starts so it covers the background work. It is
        // hidden in onPostExecute only when it was shown here.
        if (!silent) {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_SHOW_LOADING_OVERLAY"));
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String issuesDir = getIssuesDirPath(appContext);
                if (issuesDir != null) {
                    deleteRecursively(new File(issuesDir));
                }
                // same columns as RocketDatabase.resetIssue, for every row
                ContentValues values = new ContentValues();
                values.put("progress", 0);
                values.put("size", 0);
                values.put("last_read_digas_id", "0");
                values.put("last_read_scroll_position", 0);
                // A null selection applies the values to every row of the issues table.
                appContext.getContentResolver().update(IssuesTable.getContentUri(appContext), values, null, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The recent list is cleared on the main thread after the files and rows are gone.
                RecentIssueStore.getInstance(appContext).clearRecent();
                Article currentIssue = IssueStatusProvider.getInstance(appContext).getCurrentIssue();
                // Without a current issue a null key is passed, so no reload starts even when
                // reloadCurrent is true.
                onAllIssuesDeleted(appContext, reloadCurrent, currentIssue != null ? currentIssue.getKey() : null);

                // Database and archive-filter listeners are notified only after the in-memory
                // state has been reset.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_NOTIFY_ISSUE_STATE_UPDATED_IN_DATABASE"));
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_ISSUE_ARCHIVE_FILTER_UPDATE"));
                if (!silent) {
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));
                }
            }
        }.execute();
    }

    /**
     * After an access change: the TOC and articles of the current issue are deleted (the shared
     * folder stays) when the local TOC is of the other variant than ownsIssue asks for, teaser
     * instead of full content or the other way round. The in-memory TOC is dropped with them, so
     * the home cover downloads the TOC again. With reloadToc the download is started here.
     */
    public static void deleteTocAndArticles(Context context, boolean reloadToc, boolean ownsIssue) {
        IssueStatusProvider provider = IssueStatusProvider.getInstance(context);
        Article issue = provider.getCurrentIssue();
        if (issue == null) {
            return;
        }
        TocResponse toc = loadToc(context, issue.getKey());
        if (toc != null) {
            // A missing meta block counts as preview, as in removeAllPreviewIssues.
            boolean isPreview = toc.getMeta() == null || toc.getMeta().isPreview();
            AppLog.debugTagged(TAG, "deleteTocAndArticles " + issue.getKey() + " preview: " + isPreview + " ownsIssue: " + ownsIssue);
            // Equal values mean a mismatch. Example: a preview TOC with ownsIssue true means the
            // teaser is on disk but full content is owned, so it is deleted; a full TOC with
            // ownsIssue false is deleted as well.
            if (isPreview == ownsIssue) {
                // An empty subPath and file name give the issue's content folder. Its shared
                // folder survives, and cover assets outside content/ are not touched.
                deleteRecursivelyExceptShared(new File(getIssueContentUrl(context, issue.getKey(), "", true, "")));
                RocketDatabase.resetIssue(context, issue.getKey());
                provider.setCurrentToc(null);
            }
        }
        // The reload runs even when nothing was deleted or no local TOC existed, and it fetches
        // only the TOC, not the shared folder.
        if (reloadToc) {
            LocalDownloadManager.getInstance(context).startDownloadToc(issue.getKey(), ownsIssue);
        }
    }

    /**
     * Deletes the common package. With reload it is downloaded again.
     */
    public static void deleteCommonPackage(Context context, boolean reload) {
        String dir = getCommonPackageDir(context);
        // Deletion is skipped without external storage, but the reload below is still attempted.
        if (dir != null) {
            deleteRecursively(new File(dir));
        }
        if (reload) {
            LocalDownloadManager.getInstance(context).downloadCommonPackage(false);
        }
    }

    /**
     * Empties the external cache dir (covers, cover videos) on login and logout.
     */
    public static void clearExternalCaches(Context context) {
        String cacheDir = getCacheDirPath(context);
        if (cacheDir != null) {
            // Only the contents go; the cache directory itself stays.
            deleteContents(new File(cacheDir));
        }
    }

    /**
     * Empties the internal and the external cache dir.
     */
    public static void clearCaches(Context context) {
        // The internal cache is emptied first, then the external one when it exists.
        deleteContents(context.getCacheDir());
        clearExternalCaches(context);
    }

    private static void deleteContents(File dir) {
        // A null listFiles result, from a missing or unreadable directory, deletes nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    public static void createNoMediaFile(String dir) throws IOException {
        // createNewFile returns false when the file already exists, and that is ignored, so
        // repeated calls are harmless. A .nomedia file tells the Android media scanner to skip the
        // folder.
        new File(dir, ".nomedia").createNewFile();
    }

    /**
     * Writes <cache><key>.png, which the archive reads back as the issue cover.
     */
    public static void savePng(Context context, Bitmap bitmap, String key) {
        // The name matches the <cache><issueId>.png file that moveCoverImagesToIssueFolder later
        // moves into the issue folder.
        String path = getCacheDirPath(context) + key + ".png";
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                // PNG is lossless, so the quality argument of 100 has no effect. A write failure
                // is only logged.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppLog.debugTagged(TAG, "savePng " + path + ": " + e.toString());
        }
    }

    /**
     * Renders the drawable at its intrinsic size. Its bounds are restored afterwards, since the
     * drawable may be on screen.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own bitmap, not a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, which is clamped to 1, so a color
        // drawable renders as a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // copyBounds returns a copy, so the setBounds call below does not overwrite the saved
        // rectangle.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }
}
