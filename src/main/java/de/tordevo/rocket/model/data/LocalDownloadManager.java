/*
 * Coordinates downloads of an issue's TOC, its articles and a common package by starting
 * DownloadService with a mode number and issue, article and ownership extras. For articles it
 * keeps a map from each numeric digasId in IssueStatusProvider's current TOC to whether that
 * article is done; the first article asked for becomes the anchor. startNewDownloadFromDigasId
 * seeds the map and starts one article. downloadNextArticle marks a finished article and queues
 * the next undone entry after the anchor, wrapping to the TOC start. When nothing is left and
 * progress is below 100, it broadcasts a cancel so the loader hides. State lives in the single
 * instance returned by getInstance.
 */
package de.tordevo.rocket.model.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.DigasEntry;
import de.tordevo.rocket.model.services.DownloadService;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.network.NetworkUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LocalDownloadManager {

    private static final String TAG = "LocalDownloadManager";

    /**
     * Stored as passed to the first getInstance call and used for every service start and
     * broadcast.
     */
    private Context appContext;

    private static LocalDownloadManager instance;

    /**
     * Keys are digasIds parsed as int. True means content.html was on disk when the map was built
     * or the article was later marked done. The map is null after resetState until the next queue
     * for a new issue.
     */
    private HashMap<Integer, Boolean> downloadProgress;

    /**
     * Start point for the scan in getNextArticleToDownload. A request for the same id is ignored
     * until resetState clears it or a different id replaces it.
     */
    private String anchorDigasId;
    private String currentIssueId;
    private String lastDigasId;

    private int currentDownloadMode;
    /**
     * -1 leaves isSingleDownloadMode to the preference and connection type, while 0 and 1 force
     * its result.
     */
    private int overrideMode = -1;
    private boolean downloadActive = false;
    private long startTime = 0;
    /**
     * Set true only while the map is rebuilt for a new issue, and reset to false at the start of
     * every new queue.
     */
    private boolean hasExistingArticles = false;
    private boolean ownsIssue = false;
    private boolean redirectFlag = false;

    private LocalDownloadManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDownloadManager(context);
        }
        return instance;
    }

    /**
     * Clearing currentIssueId forces the next queue to rebuild the map from the current TOC.
     * Clearing anchorDigasId lets the same article be requested again. Flags such as ownsIssue,
     * redirectFlag and startTime are left as they are.
     */
    public void resetState() {
        AppLog.debugTagged(TAG, "LocalDownloadManager: resetDownloadManager");
        anchorDigasId = null;
        currentIssueId = null;
        downloadProgress = null;
        lastDigasId = null;
    }

    private void clearDataForNewDownloadQueue(String newIssueId, String newDigasId, boolean ownedIssue, boolean redirect) {
        AppLog.debugTagged(TAG, "LocalDownloadManager: clearDataForNewDownloadQueue");
        startTime = System.currentTimeMillis();
        hasExistingArticles = false;
        ownsIssue = ownedIssue;
        redirectFlag = redirect;
        // The map is rebuilt only when the issue changes. For the same issue, marks from earlier
        // downloads survive while hasExistingArticles stays false.
        boolean isNewIssue = currentIssueId == null || !currentIssueId.equals(newIssueId);
        if (isNewIssue) {
            downloadProgress = new HashMap<>();
            setUpHashMapForCurrentDownload(newIssueId, newDigasId);
            currentIssueId = newIssueId;
        }
    }

    private void setUpHashMapForCurrentDownload(String newIssueId, String newDigasId) {
        // Requires a loaded TOC in IssueStatusProvider, since getCurrentToc() is dereferenced.
        // Each entry's digasId must parse as an int.
        List<DigasEntry> toc = IssueStatusProvider.getInstance(appContext).getCurrentToc().getToc();
        if(downloadProgress==null) downloadProgress = new HashMap<Integer,Boolean>();
        AppLog.debug("LocalDownloadManager: setUpHashMapForCurrentDownload param issueId: " + newIssueId);
        // Entries whose content.html already exists start as done. Example: a TOC of 5 with 2
        // files on disk starts at 2 of 5, so getDownloadProgress reports 40.
        if(toc!=null) for(int ii=0; ii < toc.size(); ii++) {
            Integer key = Integer.parseInt(toc.get(ii).getDigasId());
            AppLog.debug("LocalDownloadManager: setUpHashMapForCurrentDownload issueId: " + toc.get(ii).getIssueId());
            String localPath = FileHelper.getIssueContentUrl(appContext, newIssueId, toc.get(ii).getDigasId() + "", true, "content.html");
            AppLog.debug("LocalDownloadManager: setUpHashMapForCurrentDownload localPath: " + localPath);
            File file = new File(localPath);
            AppLog.debug("LocalDownloadManager: setUpHashMapForCurrentDownload file.exists(): " + file.exists());
            if(file.exists()){
                downloadProgress.put(key, true);
                hasExistingArticles = true;
            }
            else downloadProgress.put(key, false);
        }
    }

    /**
     * Sets redirectFlag and starts the service with mode 4 for one article. The progress map and
     * anchor are left untouched.
     */
    public void startArticleDownload(String issueId, String digasId, boolean ownedIssue, boolean redirect) {
        redirectFlag = redirect;
        Intent intent = new Intent(appContext, DownloadService.class);
        intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 4);
        intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
        intent.putExtra("EXTRA_READER_DIGAS_ID", digasId);
        intent.putExtra("EXTRA_ISSUE_OWNS_ISSUE", ownedIssue);
        appContext.startService(intent);
    }

    /**
     * newDigasId must be non-null because equals is called on it before any other check.
     */
    public void startNewDownloadFromDigasId(String newIssueId, String newDigasId, boolean stepToNext, boolean ownedIssue, boolean redirect) {
        AppLog.debug("LocalDownloadManager: dwld startNewDownloadFromDigasId digasId: " + newDigasId + " mAnchorDigasId: " + anchorDigasId);
        AppLog.debug("LocalDownloadManager: isDownloadSingleMode(): " + isSingleDownloadMode());
        // dont queue up duplicate requests
        if(!newDigasId.equals(anchorDigasId)){
            // Must run before isArticleDownloaded, which reads the map this call may rebuild.
            clearDataForNewDownloadQueue(newIssueId, newDigasId, ownedIssue, redirect);
            anchorDigasId = newDigasId;
            AppLog.debug("LocalDownloadManager: startNewDownloadFromDigasId: articleDownloaded(digasId): " + isArticleDownloaded(newDigasId));
            AppLog.debug("LocalDownloadManager: startNewDownloadFromDigasId: allowStepToNext: " + stepToNext);
            if (!isArticleDownloaded(newDigasId)) {
                // requested article is not downloaded yet -> start its download
                AppLog.debug("startNewDownloadFromDigasId start current download");
                Intent intent = new Intent(appContext, DownloadService.class);
                intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 1);
                intent.putExtra("EXTRA_READER_ISSUE_ID", newIssueId);
                intent.putExtra("EXTRA_READER_DIGAS_ID", newDigasId);
                intent.putExtra("EXTRA_ISSUE_OWNS_ISSUE", ownedIssue);
                appContext.startService(intent);
            } else if (stepToNext) {
                AppLog.debug("startNewDownloadFromDigasId look for next Article");
                // The anchor was just set to newDigasId, so the scan picks the first undone entry
                // after it.
                String next = getNextArticleToDownload(anchorDigasId);
                if (next != null) {
                    Intent intent = new Intent(appContext, DownloadService.class);
                    intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 1);
                    intent.putExtra("EXTRA_READER_ISSUE_ID", newIssueId);
                    intent.putExtra("EXTRA_READER_DIGAS_ID", next);
                    intent.putExtra("EXTRA_ISSUE_OWNS_ISSUE", ownedIssue);
                    appContext.startService(intent);
                } else {
                    // last article has already been downloaded
                    // just call downloadCanceledInformation functionality so loader hides
                    if(getDownloadProgress() < 100) sendDownloadCanceledInformation(currentIssueId, false);
                }
            }
        } else AppLog.debug("LocalDownloadManager: startNewDownloadFromDigasId: call ignored because digasID eg. anchorDgasId");
    }

    /**
     * The next article is chosen relative to anchorDigasId, not digasId, so the queue keeps
     * filling from the anchor onward and wraps. The issue id comes from currentIssueId rather than
     * a parameter. Does nothing after resetState has cleared the map.
     */
    public void downloadNextArticle(String digasId, boolean ownsCurrentIssue) {
        AppLog.debugTagged(TAG, "LocalDownloadManager: downloadNextArticle: mDownloadProgress = " + downloadProgress);
        // mark the article as downloaded and start the download of the next one
        if (downloadProgress != null) {
            // digasId must parse as an int. Marking it before the scan keeps it from being chosen
            // again.
            downloadProgress.put(Integer.parseInt(digasId), true);
            String next = getNextArticleToDownload(anchorDigasId);
            AppLog.debugTagged(TAG, "LocalDownloadManager: dwld downloadNextArticle: next = " + next);
            AppLog.debugTagged(TAG, "LocalDownloadManager: dwld downloadNextArticle: mAnchorDigasId = " + anchorDigasId);
            AppLog.debugTagged(TAG, "LocalDownloadManager: dwld downloadNextArticle: mCurrentIssueId = " + currentIssueId);
            if (next != null) {
                Intent intent = new Intent(appContext, DownloadService.class);
                intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 1);
                intent.putExtra("EXTRA_READER_ISSUE_ID", currentIssueId);
                intent.putExtra("EXTRA_READER_DIGAS_ID", next);
                intent.putExtra("EXTRA_ISSUE_OWNS_ISSUE", ownsCurrentIssue);
                appContext.startService(intent);
            } else {
                // last article has been downloaded.
                // just call canceledInformation functionality so loader hides
                if(getDownloadProgress() < 100) sendDownloadCanceledInformation(currentIssueId, false);
            }
        }
    }

    /**
     * Skips the service when FileHelper reports the common content as present and broadcasts
     * completion right away. The redirect value is passed through either way.
     */
    public void downloadCommonPackage(boolean redirect){
        boolean commonFilesExist = FileHelper.isContentDownloaded(appContext);
        AppLog.debug("LocalDownloadManager: commonFilesExist: " + commonFilesExist);
        if (!commonFilesExist) {
            Intent intent = new Intent(appContext, DownloadService.class);
            intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 6);
            intent.putExtra("EXTRA_REDIRECT_AFTER_DOWNLOAD", redirect);
            appContext.startService(intent);
        } else {
            Intent intent = new Intent("ACTION_DOWNLOAD_COMMON_PACKAGE_COMPLETE");
            intent.putExtra("EXTRA_REDIRECT_AFTER_DOWNLOAD", redirect);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * Calls resetState first so the article queue is rebuilt for the coming TOC. The three TOC
     * starters differ only in mode 2, 3 or 5.
     */
    public void startDownloadToc(String issueId, boolean ownedIssue) {
        AppLog.debugTagged(TAG, "LocalDownloadManager: startDownloadToc");
        resetState();
        Intent intent = new Intent(appContext, DownloadService.class);
        intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 2);
        intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
        intent.putExtra("EXTRA_ISSUE_OWNS_ISSUE", ownedIssue);
        appContext.startService(intent);
    }

    /**
     * Same as startDownloadToc but with mode 3.
     */
    public void startDownloadTocShared(String issueId, boolean ownedIssue) {
        AppLog.debug("LocalDownloadManager: startDownloadTocShared: " + issueId);
        resetState();
        Intent intent = new Intent(appContext, DownloadService.class);
        intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 3);
        intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
        intent.putExtra("EXTRA_ISSUE_OWNS_ISSUE", ownedIssue);
        appContext.startService(intent);
    }

    /**
     * Same pattern with mode 5; here resetState runs before logging.
     */
    public void startDownloadTocIssue(String issueId, boolean ownedIssue) {
        resetState();
        AppLog.debugTagged(TAG, "LocalDownloadManager: startDownloadTocIssue");
        Intent intent = new Intent(appContext, DownloadService.class);
        intent.putExtra("EXTRA_READER_DOWNLOAD_MODE", 5);
        intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
        intent.putExtra("EXTRA_ISSUE_OWNS_ISSUE", ownedIssue);
        appContext.startService(intent);
    }

    /**
     * Returns digasId itself when there is no map or digasId is not marked done. Otherwise it scans
     * the TOC from digasId's position to the end, then from 0 up to that position. Example: TOC
     * [10,20,30,40], with 30 and 40 done and 10 not, gives "10" for digasId "30". It returns null
     * for a null digasId, a digasId not in the TOC, or a fully done TOC.
     */
    public String getNextArticleToDownload(String digasId){
        AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload #########");
        AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload digasId: " + digasId);

        if(digasId == null) {
            return null;
        }
        // A non-numeric digasId throws NumberFormatException here.
        int digasIdInt = Integer.parseInt(digasId);

        // Without a map nothing is known to be done, so the requested article itself is returned.
        if (downloadProgress == null) {
            AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: mDownloadProgress is null - return digasId " + digasId);
            return digasId;
        }

        // An id missing from the map or marked false is returned as is, before any TOC scan.
        if(downloadProgress.get(digasIdInt) == null || !downloadProgress.get(digasIdInt)){
            AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: requested digasId not downloaded - return digusId " + digasId);
            return digasId;
        }
        int digasIndex = -1;
        if (IssueStatusProvider.getInstance(appContext).getCurrentToc() != null) {
            List<DigasEntry> toc =  IssueStatusProvider.getInstance(appContext).getCurrentToc().getToc();
            AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: serching toc for digasIds and comparing to mDownloadProgress");
            // digasIndex stays -1 until digasId is found, so earlier entries are skipped in this
            // loop. digasId itself is known to be done, so the first undone entry after it wins.
            if(toc!=null) for(int ii=0; ii < toc.size(); ii++) {
                if(toc.get(ii).getDigasId().equals(digasId)) {
                    AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: found digasId at index " + ii);
                    digasIndex = ii;
                }
                // find next non cached item
                if(digasIndex>=0 && !hasArticleDownloaded(toc.get(ii).getDigasId())) {
                    AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: next article in line to download is " + toc.get(ii).getDigasId());
                    return toc.get(ii).getDigasId();
                }
            }
            AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: no article found in array at higher index. searching indexes from 0 to startIndex");
            // Runs only over indexes below digasIndex. When digasId is not in the TOC, digasIndex
            // is -1 and this loop does nothing.
            if(toc!=null) for(int ii=0; ii < digasIndex; ii++) {
                // find next non cached item
                if(!hasArticleDownloaded(toc.get(ii).getDigasId())) {
                    AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: next article in line to download is " + toc.get(ii).getDigasId());
                    return toc.get(ii).getDigasId();
                }
            }
        }
        AppLog.debugTagged(TAG, "LocalDownloadManager: getNextArticleToDownload: could not find new article to download. returning null");
        // no article left to download
        return null;
    }

    /**
     * Callers must ensure downloadProgress is non-null. Ids absent from the map count as not
     * downloaded.
     */
    private Boolean hasArticleDownloaded(String digasId){
        int digasIdInt = Integer.parseInt(digasId);
        return !(downloadProgress.get(digasIdInt) == null || !downloadProgress.get(digasIdInt));
    }

    public void cancelArticleDownloads(){
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_CANCEL_ARTICLE_DOWNLOADS"));
    }

    /**
     * Progress is read through getInstance, which returns this same object. The hide-overlay
     * broadcast always follows the cancel broadcast.
     */
    public void sendDownloadCanceledInformation(String issueId, boolean cancelledByError){
        AppLog.debug("LocalDownloadManager: DownloadService sendDownloadCanceledInformation: mIssueId: " + issueId + " progress: " + getInstance(appContext).getDownloadProgress());
        Intent intent = new Intent("ACTION_ARTICLE_DOWNLOADS_CANCELED");
        intent.putExtra("EXTRA_ISSUE_DOWNLOAD_PROGRESS", getInstance(appContext).getDownloadProgress());
        intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
        intent.putExtra("EXTRA_ISSUE_DOWNLOAD_CANCELLED_BY_ERROR", cancelledByError);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));
    }

    /**
     * Returns false when there is no map or the id is not in it. digasId must parse as an int.
     */
    public Boolean isArticleDownloaded(String digasId){
        if (downloadProgress != null && downloadProgress.get(Integer.parseInt(digasId)) != null){
            return downloadProgress.get(Integer.parseInt(digasId));
        } else return false;
    }

    /**
     * No-op until a queue has built the map.
     */
    public void markArticleDownloaded(String digasId){
        if (downloadProgress != null){
            downloadProgress.put(Integer.parseInt(digasId), true);
        }
    }


    /**
     * Counts true values in the map and divides by the TOC size, then truncates. Example: 3 done
     * of 7 gives (3/7)*100 = 42.85, returned as 42. Returns 0 when there is no TOC, the TOC is
     * empty or there is no map.
     */
    public int getDownloadProgress() {
        int progress = 0;
        AppLog.debug("downloadDBG getDownloadProgress");
        AppLog.debug("downloadDBG IssueStatusProvider.getInstance(mContext).getCurrentToc(): " + IssueStatusProvider.getInstance(appContext).getCurrentToc());
        if (IssueStatusProvider.getInstance(appContext).getCurrentToc() != null){
            int sizeTotal = IssueStatusProvider.getInstance(appContext).getCurrentToc().getToc().size();
            AppLog.debug("downloadDBG sizeTotal: " + sizeTotal);
            AppLog.debug("downloadDBG mDownloadProgress: " + downloadProgress);
            if (sizeTotal > 0 && downloadProgress != null) {
                int sizeArticlesLoaded = 0;
                for (int key : downloadProgress.keySet()) {
                    if (downloadProgress != null && downloadProgress.get(key)) {
                        sizeArticlesLoaded++;
                    }
                }
                AppLog.debug("prg sizeArticlesLoaded: " + sizeArticlesLoaded);
                progress = (int) (((double) sizeArticlesLoaded / (double) sizeTotal) * 100);
            }
        }
        AppLog.debug("LocalDownloadManager: prg LocalDownloadManager getDownloadProgress: " + progress);
        return progress;
    }

    /**
     * Compares the digasIds of the current TOC with the directory names under
     * issues/<issueId>/content. The TOC used is the current one from IssueStatusProvider, whatever
     * issueId is passed. A missing content directory counts as no articles. With no TOC loaded the
     * result is true.
     */
    public boolean isIssueFullyDownloaded(String issueId) {
        List<String> articlesDownloaded = Collections.emptyList();
        String contentDirPath = FileHelper.getIssuesDirPath(appContext) + issueId + "/content";
        File contentDir = new File(contentDirPath);
        if (contentDir.exists()) {
            articlesDownloaded = FileHelper.listIssueDirectories(contentDir);
        }
        IssueStatusProvider issueStatusProvider = IssueStatusProvider.getInstance(appContext);
        boolean allDownloaded = true;
        if (issueStatusProvider.getCurrentToc() != null && issueStatusProvider.getCurrentToc().getToc() != null) {
            for (DigasEntry article : issueStatusProvider.getCurrentToc().getToc()) {
                // Null entries are skipped, and the first missing id ends the scan.
                if (article != null && !articlesDownloaded.contains(article.getDigasId())) {
                    allDownloaded = false;
                    break;
                }
            }
        }
        return allDownloaded;
    }

    /**
     * Null when external files storage is unavailable.
     */
    public String getIssueDirectory(String issueId){
        File externalDir = getExternalStorageDir(appContext);
        return externalDir != null ?
                externalDir.getPath() + "/issues/" + issueId :
                null;
    }

    public String getCommonPackageDirectory() {
        File externalDir = getExternalStorageDir(appContext);
        return externalDir != null ?
                externalDir.getPath() + "/common_package" :
                null;
    }

    private File getExternalStorageDir(Context context){
        return context != null && context.getExternalFilesDir(null) != null ?
                context.getExternalFilesDir(null) :
                null;
    }

    public String getCurrentIssueId() {
        return currentIssueId;
    }

    /**
     * Single mode needs getConnectionType to return 2 and the preference, which defaults to
     * "single", to equal "single". Example: with overrideMode -1, type 2 and the default
     * preference give true, and any other type gives false.
     */
    public boolean isSingleDownloadMode() {
        // the user setting and the network type decide, unless an override mode is set
        String downloadMode = PreferenceHelper.getBasicsString(appContext, R.string.pref_basic_reader_settings_nowlan_downloadmode, "single");
        boolean useSingleDownload = NetworkUtils.getConnectionType(appContext) == 2 && downloadMode.equals("single");
        AppLog.debug("LocalDownloadManager mOverrideMode: " + overrideMode);
        // Values other than 0 and 1, such as the initial -1, keep the computed result.
        switch (overrideMode){
            case 0:
                useSingleDownload = true;
                break;
            case 1:
                useSingleDownload = false;
                break;
        }
        return useSingleDownload;
    }

    public void setDownloadFlags(boolean active, int mode){
        downloadActive = active;
        currentDownloadMode = mode;
    }

    public void setLastDigasId(String lastId){
        lastDigasId = lastId;
    }

    public void setOverrideMode(int mode) {
        overrideMode = mode;
    }

    public int getOverrideMode() {
        return overrideMode;
    }

    public boolean hasExistingArticles() {
        return hasExistingArticles;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isOwnsIssue() {
        return ownsIssue;
    }

    public boolean isRedirect() {
        return redirectFlag;
    }
}
