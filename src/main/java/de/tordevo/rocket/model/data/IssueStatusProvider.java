/*
 * Keeps the app-wide reading state for one issue: the selected Article, its parsed table of
 * contents, an access level, an update time, a pending flag and per-issue timestamps. Callers
 * reach one shared instance through getInstance. The static application context captured by the
 * constructor is what getTocPath and the broadcasts use. loadLocalToc reads
 * issues/<issueId>/content/toc/toc.json from the app files directory into currentToc and announces
 * it with ACTION_NEW_TOC_AVAILABLE. setCurrentData stores an Article and broadcasts its serialized
 * bytes. LocalDownloadManager reads currentToc to build and order its download queue.
 */
package de.tordevo.rocket.model.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.TocResponse;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class IssueStatusProvider{

    private Article currentIssue;
    /**
     * Static, so every instance shares the context stored by the most recent constructor call.
     * Storing getApplicationContext() rather than the passed context keeps a caller such as an
     * Activity from being referenced here.
     */
    private static Context appContext;

    private TocResponse currentToc;
    /**
     * Access level set by setIssueAccess and 0 until then. hasFullAccess treats only the values 2
     * and 3 as full access.
     */
    private int issueAccess = 0;
    private long updateTime;
    private boolean pending = false;
    /**
     * Created on demand by recordIssueTimestamp and set back to null by clearIssueTimestamps, so
     * getIssueTimestamps returns null until the first record.
     */
    private HashMap<String, Long> issueTimestamps;

    private static IssueStatusProvider instance;

    public IssueStatusProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on the first call. Later calls ignore their context argument and return
     * the same object.
     */
    public static IssueStatusProvider getInstance(Context context){
        if (instance == null){
            instance = new IssueStatusProvider(context);
        }
        return instance;
    }

    public Article getCurrentIssue() {
        return currentIssue;
    }
    public void setCurrentIssue(Article currentIssue) {
        AppLog.debug("IssueStatusProvider setCurrentIssue " + currentIssue);
        this.currentIssue = currentIssue;
    }

    public TocResponse getCurrentToc() {
        return currentToc;
    }

    public void setCurrentToc(TocResponse currentToc) {
        this.currentToc = currentToc;
    }

    /**
     * Returns true when a matching TOC is already in memory or was just parsed from disk, and
     * false only when a reload is needed and no toc.json exists. The in-memory TOC counts as
     * matching when its first entry's issue id equals issueId.
     */
    public boolean loadLocalToc(String issueId, boolean forceReload){
        // if file is not in memory yet
        if ((forceReload == true) || currentToc == null || currentToc.getToc() == null || currentToc.getToc().size() <= 0 || (!currentToc.getToc().get(0).getIssueId().equals(issueId))){
            AppLog.debug("IssueStatusProvider parseLocalToc: " + issueId);
            AppLog.debug("IssueStatusProvider parseLocalToc file.exists: " + hasLocalToc(issueId));
            // ..and exists as file
            if (hasLocalToc(issueId)){
                // parse file and pass information
                TocResponse tocResponse = SpiegelResponseParser.parseSourcedResponse(getTocPath(issueId), issueId);
                // currentToc is replaced before the broadcast so receivers of
                // ACTION_NEW_TOC_AVAILABLE read the new TOC.
                setCurrentToc(tocResponse);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_NEW_TOC_AVAILABLE"));
                return true;
            } else {
                // file does not exist
                return false;
            }
        } else {
            // Nothing is read from disk on this path, so no broadcast is sent.
            return true;
        }
    }

    public boolean isCurrentPreview(){
        AppLog.debug("IssueStatusProvider currentIsPreview mCurrentToc: " + currentToc);
        if(currentToc != null) AppLog.debug("IssueStatusProvider currentIsPreview Meta: " + currentToc.getMeta());
        if(currentToc != null && currentToc.getMeta() != null) {
            AppLog.debug("IssueStatusProvider currentIsPreview fromData: " + currentToc.getMeta().isPreview());
            return currentToc.getMeta().isPreview();
        // assume preview if no data is available
        } return true;
    }

    public boolean hasToc(){
        return currentToc != null;
    }

    public int getIssueAccess(){
        return issueAccess;
    }

    public boolean hasFullAccess(){
        switch(issueAccess) {
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    public void setIssueAccess(int issueAccessValue){
        AppLog.debug("setIssueAccess: " + issueAccessValue);
        this.issueAccess = issueAccessValue;
    }

    public HashMap<String, Long> getIssueTimestamps() {
        return this.issueTimestamps;
    }

    /**
     * Stores the current time in epoch milliseconds under issueId, overwriting any earlier
     * timestamp for the same id.
     */
    public void recordIssueTimestamp(String issueId) {
        if (issueTimestamps == null) {
            issueTimestamps = new HashMap<>();
        }
        Calendar calendar = GregorianCalendar.getInstance();
        issueTimestamps.put(issueId, calendar.getTimeInMillis());
    }

    public void clearIssueTimestamps() {
        this.issueTimestamps = null;
    }

    /**
     * Serializes issueVo with DataUtils before storing it, then puts the bytes into the broadcast
     * so receivers can rebuild the Article without calling getCurrentIssue.
     */
    public static void setCurrentData(Context context, Article issueVo){
        byte[] serializedIssue = DataUtils.serialize(issueVo);
        AppLog.debug("IssueStatusProvider setCurrentData issueVo: " + issueVo);
        AppLog.debug("IssueStatusProvider setCurrentData serializedIssue: " + serializedIssue);
        getInstance(context).setCurrentIssue(issueVo);
        Intent intent = new Intent("ACTION_ISSUE_INFORMATION_AVAILABLE");
        intent.putExtra("EXTRA_ISSUE_INFORMATION_SERIALIZED", serializedIssue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Only checks that toc.json exists. loadLocalToc calls this before parsing so a missing file
     * returns false instead of being parsed.
     */
    public boolean hasLocalToc(String issueId){

        String tocPath = getTocPath(issueId);

        return new File(tocPath).exists();
    }

    /**
     * Example: issueId "1234" gives <files dir>/issues/1234/content/toc/toc.json. Uses the static
     * appContext, so an instance must have been constructed first.
     */
    private String getTocPath(String issueId) {
        StringBuilder pathBuilder = new StringBuilder(FileHelper.getFilesDirPath(appContext));
        pathBuilder.append("/");
        pathBuilder.append("issues");
        pathBuilder.append("/");
        pathBuilder.append(issueId);
        pathBuilder.append("/content");
        pathBuilder.append("/");
        pathBuilder.append("toc/toc.json");
        return pathBuilder.toString();
    }
}
