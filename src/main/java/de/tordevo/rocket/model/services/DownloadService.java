/*
 * Runs queued download jobs on the IntentService worker thread, one intent at a time. Each intent
 * carries a numeric mode, and most modes call a handler that builds a URL through FileHelper and
 * passes it to downloadFile. downloadFile streams the HTTP body into the issue or common-package
 * directory and gives the archive to decompressFile. After untarring, decompressFile broadcasts a
 * completion action for that mode over LocalBroadcastManager and, in article mode 1, asks
 * LocalDownloadManager to queue the next article. Cancel and app pause/resume broadcasts reach
 * ActionReceiver on the main thread, which sets volatile flags read by the worker or shows and
 * removes notification id 1.
 */
package de.tordevo.rocket.model.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data2.Paths;
import de.tordevo.rocket.model.data2.TocResponse;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;

import org.apache.commons.compress.archivers.ArchiveException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService extends IntentService {

	/**
	 * Serves as both the worker thread name passed to the IntentService constructor and the log
	 * tag.
	 */
	private static final String TAG = "DownloadService";
    /**
     * Static, so it is shared by every instance. downloadFile sets it true for its whole run and
     * false on every exit path. The pause handler and the cancel log read it from the main thread.
     */
    public static boolean downloading = false;

	/**
	 * These three fields are overwritten by each handled intent. downloadFile, the error senders,
	 * resetDownload and the notification title read issueId from here, not from a parameter.
	 * onDestroy reads downloadMode as left by the last intent.
	 */
	private int downloadMode;
	private String issueId;
	private String digasId;


    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while this service
     * instance exists.
     */
    BroadcastReceiver actionReceiver;

    /**
     * Written by ActionReceiver on the main thread and read by the worker thread, which is why it
     * is volatile. Nothing here sets it back to false, so once set it stays set for the rest of
     * this instance's life.
     */
    volatile boolean canceled = false;
    /**
     * When true, the next mode 1 completion does not queue another article and clears the flag
     * instead. Set either by a broadcast or by decompressFile for preview issues and
     * single-download mode.
     */
    volatile boolean cancelNext = false;

	public DownloadService() {
		super(TAG);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * START_STICKY lets the system restart the service after its process is killed, and a restart
	 * can deliver a null intent. onHandleIntent handles that case. Delegating to onStart queues
	 * the intent for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return START_STICKY;
	}

	/**
	 * Runs on the worker thread. A long download here delays every intent queued behind it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.debug("onHandleIntent intent: " + intent);

        if(intent != null) {
            AppLog.debugTagged(TAG, "spiegel onHandleIntent() called with: " + "intent = [" + intent + "]");

            // A missing extra yields mode 0. That mode only broadcasts the start event and
            // downloads nothing.
            downloadMode = intent.getIntExtra("EXTRA_READER_DOWNLOAD_MODE", 0);

            digasId = intent.getStringExtra("EXTRA_READER_DIGAS_ID");
            issueId = intent.getStringExtra("EXTRA_READER_ISSUE_ID");
            boolean fullAccess = intent
                    .getBooleanExtra("EXTRA_ISSUE_OWNS_ISSUE", false);

            // Marks a download active before any broadcast. onDestroy clears it with
            // setDownloadFlags(false, -1).
            LocalDownloadManager.getInstance(getApplicationContext()).setDownloadFlags(true, downloadMode);

            Intent downloadStartedIntent = new Intent("ACTION_NOTIFY_DOWNLOAD_STARTED");
            downloadStartedIntent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
            downloadStartedIntent.putExtra("EXTRA_READER_DOWNLOAD_MODE", downloadMode);

            // Modes 0, 1, 2, 3 and 5 broadcast ACTION_NOTIFY_DOWNLOAD_STARTED. Modes 4 (refresh)
            // and 6 (common package) do not. Any other value only leaves the flags set above.
            switch (downloadMode) {

                case 0:
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadStartedIntent);
                    AppLog.debugTagged(TAG, "download Mode = Issue");
                    break;
                case 2:
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadStartedIntent);
                    AppLog.debugTagged(TAG, "download Mode = Toc");
                    downloadToc(downloadMode, issueId, digasId, fullAccess);
                    break;
                case 3:
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadStartedIntent);
                    AppLog.debugTagged(TAG, "download Mode = Toc + shared");
                    downloadTocShared(downloadMode, issueId, digasId, fullAccess);
                    break;
                case 5:
                    AppLog.debugTagged(TAG, "download Mode = Toc + issue");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadStartedIntent);
                    downloadTocIssue(downloadMode, issueId, digasId, fullAccess);
                    break;

                // The braces scope the local redirect flag to this case.
                case 6: {
                    AppLog.debugTagged(TAG, "download Mode = html common");
                    boolean redirectAfterDownload = intent.getBooleanExtra("EXTRA_REDIRECT_AFTER_DOWNLOAD", false);
                    downloadCommonPackage(downloadMode, redirectAfterDownload);
                    break;
                }

                case 1:
                    AppLog.debugTagged(TAG, "download Mode = Article");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadStartedIntent);
                    downloadArticle(downloadMode, issueId, digasId, fullAccess);
                    break;
                case 4:
                    AppLog.debugTagged(TAG, "download Mode = Refresh Article");
                    refreshArticle(downloadMode, issueId, digasId, fullAccess);
                    break;
            }
        } else {
            // A null intent, as from a sticky restart, only removes any leftover download
            // notification.
            this.cancelNotification();
        }
	}

    /**
     * Registers the receiver before the first intent is handled, so a cancel broadcast can reach a
     * download already in progress.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debugTagged(TAG, "onCreate()");

        actionReceiver = new ActionReceiver();

        IntentFilter filters = new IntentFilter();
        filters.addAction("ACTION_CANCEL_ARTICLE_DOWNLOADS");
        filters.addAction("ACTION_CANCEL_DOWNLOAD_NEXT");
        filters.addAction("ACTION_APPLICATION_PAUSED");
        // The action string must match the sender's spelling exactly, character for character.
        filters.addAction("ACTION_APPLICATOIN_RESUMED");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionReceiver, filters);
    }

    /**
     * Called once the queue is empty. It removes the notification, stops listening and clears the
     * download flags.
     */
    @Override
    public void onDestroy() {
        AppLog.debugTagged(TAG, "onDestroy()");

        cancelNotification();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);

        LocalDownloadManager.getInstance(getApplicationContext()).setDownloadFlags(false, -1);

        // article or refresh article download
        if((downloadMode == 1)|
           (downloadMode == 4)) {
            LocalDownloadManager.getInstance(getApplicationContext()).resetState();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread and talks to the worker only through the volatile flags and the
     * notification.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CANCEL_ARTICLE_DOWNLOADS".equals(intent.getAction())) {
                AppLog.debugTagged(TAG, "CANCEL DOWNLOAD SERVICE. mDownloading = " + downloading);
                // The worker checks this flag after each read chunk in downloadFile and before
                // fetching the next article in downloadArticle.
                canceled = true;
            } else if ("ACTION_CANCEL_DOWNLOAD_NEXT".equals(intent.getAction())) {
                cancelNext = true;
            } else if("ACTION_APPLICATION_PAUSED".equals(intent.getAction())) {
                // In single-download mode no notification is shown on pause.
                // showDownloadNotification also requires an active mode 1 download.
                if(!LocalDownloadManager.getInstance(context.getApplicationContext()).isSingleDownloadMode()) {
                    showDownloadNotification();
                }
            } else if("ACTION_APPLICATOIN_RESUMED".equals(intent.getAction())) {
                cancelNotification();
            }
        }
    }

    /**
     * Download a toc via http
     *
     * @param issueId ID of issue to download toc from
     * @param fullDownload whether the issue is owned
     */
    private void downloadToc(int downloadMode, String issueId, String digasId, boolean fullDownload) {
        AppLog.debugTagged(TAG, "downloadToc() called with: " + "mode = [" + downloadMode + "], issueId = [" + issueId + "], digasId = [" + digasId + "], ownsIssue = [" + fullDownload + "]");
        // The compression preference defaults to "tar". decompressFile handles only "tar", and any
        // other value ends in an unpack error after the download.
        String compression = PreferenceHelper.getDefaultString(
                getApplicationContext(),
                R.string.pref_development_download_compression_key,
                "tar");
        // The digasId argument would name the file only when there is no Content-Disposition
        // header, but toc modes always fall back to the name "toc".
        downloadFile(downloadMode, digasId, FileHelper.getDownloadFilePath(getApplicationContext(), issueId, Paths.TOC, fullDownload), compression, false);
    }

    /**
     * Same request as downloadToc. The mode passed through only changes the completion handling
     * in decompressFile.
     */
    private void downloadTocShared(int mode, String issueId, String digasId, boolean fullDownload) {
        AppLog.debugTagged(TAG, "downloadTocShared() called with: " + "mode = [" + mode + "], issueId = [" + issueId + "], digasId = [" + digasId + "], ownsIssue = [" + fullDownload + "]");
        String compression = PreferenceHelper.getDefaultString(
                getApplicationContext(),
                R.string.pref_development_download_compression_key,
                "tar");
        downloadFile(mode, digasId, FileHelper.getDownloadFilePath(getApplicationContext(), issueId, Paths.TOC, fullDownload), compression, false);
    }

    /**
     * Mode 5 sends the same request. After unpacking, decompressFile loads the toc and starts
     * article downloads from its first entry.
     */
    private void downloadTocIssue(int mode, String issueId, String digasId, boolean fullDownload) {
        AppLog.debugTagged(TAG, "downloadTocIssue() called with: " + "mode = [" + mode + "], issueId = [" + issueId + "], digasId = [" + digasId + "], ownsIssue = [" + fullDownload + "]");
        String compression = PreferenceHelper.getDefaultString(
                getApplicationContext(),
                R.string.pref_development_download_compression_key,
                "tar");
        downloadFile(mode, digasId, FileHelper.getDownloadFilePath(getApplicationContext(), issueId, Paths.TOC, fullDownload), compression, false);
    }

    /**
     * digasId is null here. Without a Content-Disposition header, the file name falls back to the
     * last segment of the common package URL: isEmpty(null) is true, so Uri.getLastPathSegment is
     * used.
     */
    private void downloadCommonPackage(int downloadMode, boolean redirectAfterDownload) {
        AppLog.debugTagged(TAG, "downloadCommonPackage() called with: " + "mode = [" + downloadMode + "], redirect = [" + redirectAfterDownload + "]");
        String compression = PreferenceHelper.getDefaultString(
                getApplicationContext(),
                R.string.pref_development_download_compression_key,
                "tar");
        String downloadUrl = FileHelper.getCommonDownloadUrl(getApplicationContext(), Paths.COMMON_PACKAGE);

        downloadFile(downloadMode, null, downloadUrl, compression, redirectAfterDownload);
    }

    /**
     * Download a single article from a given issue id
     *
     * @param issueId
     *            ID of issue
     */
    private void downloadArticle(int mode, String issueId, String digasId, boolean fullDownload) {
        AppLog.debugTagged(TAG, "downloadArticle() called with: " + "mode = [" + mode + "], issueId = [" + issueId + "], digasId = [" + digasId + "], ownsIssue = [" + fullDownload + "]");
        // Asks LocalDownloadManager which article comes next after digasId. A null result ends the
        // chain below with a non-error reset.
        String downloadDigasId = LocalDownloadManager.getInstance(
                getApplicationContext()).getNextArticleToDownload(digasId);

        // The chosen id is recorded even when the download is canceled just below.
        LocalDownloadManager.getInstance(getApplicationContext())
                .setLastDigasId(downloadDigasId);
        AppLog.debugTagged(TAG, "downloadArticle downloadDigasId: " + downloadDigasId);

        // Cancellation is checked before any network request, and a cancel is reported as
        // resetDownload(false), which is not an error.
        if (canceled) {
            resetDownload(false);
        } else if(downloadDigasId != null) {
            String compression = PreferenceHelper.getDefaultString(
                    getApplicationContext(),
                    R.string.pref_development_download_compression_key,
                    "tar");
            downloadFile(mode, downloadDigasId, FileHelper.getDownloadFilePath(getApplicationContext(), issueId, downloadDigasId, fullDownload), compression, false);
        } else {
            AppLog.debugTagged(TAG, "no gigasId => cancel");
            resetDownload(false);
        }
    }

    /**
     * With a null digasId nothing happens: no request, no broadcast and no reset.
     */
    private void refreshArticle(int mode, String issueId, String digasId, boolean fullDownload) {
        if (digasId != null) {
            LocalDownloadManager.getInstance(getApplicationContext())
                    .setLastDigasId(digasId);
            String compression = PreferenceHelper.getDefaultString(
                    getApplicationContext(),
                    R.string.pref_development_download_compression_key,
                    "tar");
            downloadFile(mode, digasId, FileHelper.getDownloadFilePath(getApplicationContext(), issueId, digasId, fullDownload), compression, false);
        }
    }

    /**
     * Does the download work for every mode. It resolves the target directory, fetches the URL,
     * picks a file name, checks that the name stays inside the directory, copies the body, then
     * unpacks it. Any failure broadcasts an error and resets through LocalDownloadManager.
     */
    private void downloadFile(int mode, String digasId, String downloadUrl, String compression, boolean redirectAfterDownload) {
        AppLog.debugTagged(TAG, "downloadFile() called with: " + "mode = [" + mode + "], digasId = [" + digasId + "], url = [" + downloadUrl + "], compression = [" + compression + "], redirect = [" + redirectAfterDownload + "]");

        // Lets the pause handler see that a transfer is in progress.
        downloading = true;

        String downloadDirectory;

        // Mode 6 writes to the shared common package directory. Every other mode uses the
        // directory of the issueId field.
        if (mode == 6) {
            downloadDirectory = LocalDownloadManager.getInstance(getApplicationContext())
                    .getCommonPackageDirectory();
        } else {
            downloadDirectory = LocalDownloadManager.getInstance(getApplicationContext())
                    .getIssueDirectory(issueId);
        }

        File dir = new File(downloadDirectory);

        // If the directories cannot be created, opening the FileOutputStream below throws, and the
        // IOException branch reports the failure.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            // toc modes show a loading overlay
            if (mode == 2
                    || mode == 3
                    || mode == 5) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        "ACTION_SHOW_LOADING_OVERLAY"));
            }

            URL url = new URL(downloadUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            // A connection taking over 15 s, or a read stalling over 10 s, throws
            // SocketTimeoutException, an IOException handled in the catch below.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(10000);

            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = urlConnection.getResponseCode();

            AppLog.debugTagged(TAG, "responseCode = " + responseCode);

            // Only 200 counts as success. Any other status, such as 404, is reported with
            // sendDownloadError and resetDownload(true).
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = "";

                String contentDisposition = urlConnection
                        .getHeaderField("Content-Disposition");
                String contentType = urlConnection.getContentType();

                int contentLength = urlConnection.getContentLength();

                // The name is everything after "filename=" up to the end of the header, quotes
                // included. For "attachment; filename=abc.tar", index is 12 and offset 9, so the
                // name is "abc.tar". If the header starts with "filename=", index is 0 and the
                // name stays "", which the directory check below then rejects.
                if (contentDisposition != null) {
                    int index = contentDisposition
                            .indexOf("filename=");
                    if (index > 0) {
                        int offset = "filename="
                                .length();
                        fileName = contentDisposition.substring(index + offset,
                                contentDisposition.length());
                        // getName drops any directory part, so "x/../abc.tar" becomes "abc.tar".
                        fileName = new File(fileName).getName();
                    }
                } else {
                    // Without the header, toc modes use "toc" and the other modes use the article
                    // id. A null or empty id falls back to the last URL path segment.
                    if (mode == 2
                            || mode == 3
                            || mode == 5) {
                        fileName = "toc";
                    } else {
                        fileName = digasId;
                    }

                    if (TextUtils.isEmpty(fileName)) {
                        fileName = Uri.parse(downloadUrl).getLastPathSegment();
                    }
                }

                AppLog.debugTagged(TAG, "Content-Type = " + contentType);
                AppLog.debugTagged(TAG, "Content-Disposition = " + contentDisposition);
                AppLog.debugTagged(TAG, "Content-Length = " + contentLength);
                AppLog.debugTagged(TAG, "fileName = " + fileName);

                String filePath = downloadDirectory
                        + File.separator + fileName;
                // Canonical paths resolve ".." and symlinks. A name of "..", or an empty name,
                // resolves to the directory itself or its parent and is rejected as an
                // IOException.
                if (!isInsideDirectory(dir, new File(filePath))) {
                    throw new IOException("file name outside of download directory: " + fileName);
                }
                // Copies in 4096-byte chunks. An IOException during the copy goes to the catch
                // below, which sends an error.
                InputStream inputStream = urlConnection.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(filePath);

                int bytesRead = -1;
                byte[] buffer = new byte[4096];

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Cancellation is checked after each read, before the chunk is written. The
                    // partial file stays on disk, and the early return skips unpacking and the
                    // disconnect and flag reset at the end of the method, so both are done here.
                    if (canceled) {
                        AppLog.debug("download mCanceled. disconnect.");
                        outputStream.close();
                        inputStream.close();
                        urlConnection.disconnect();
                        downloading = false;

                        resetDownload(false);
                        return;
                    }

                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();

                // The boolean result is ignored. Success and failure are reported by the
                // broadcasts inside decompressFile.
                decompressFile(filePath, downloadDirectory, compression,
                        digasId, mode, redirectAfterDownload);
            } else {
                sendDownloadError(mode, digasId);
                resetDownload(true);
                AppLog.debugTagged(TAG, "downloadFile falscher HTTP Code - Datei konnte nicht geladen werden code: " + responseCode);
            }

            // Reached only after a 200 or non-200 response without an exception. After an
            // exception the connection is not disconnected here.
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            AppLog.debugTagged(TAG, "downloadFile MalformedURLException:" + e.toString());
            sendDownloadError(mode, digasId);
            resetDownload(true);
        } catch (IOException e) {
            AppLog.debugTagged(TAG, "downloadFile IOException: " + e.toString());
            sendDownloadError(mode, digasId);
            resetDownload(true);
        }

        // Covers success, HTTP errors and exceptions. The cancel path clears the flag itself
        // before returning.
        downloading = false;

    }

    /**
     * The separator is appended so that a sibling such as "/data/issue12" does not match the
     * directory "/data/issue1". getCanonicalPath can throw IOException, which downloadFile treats
     * as a download error.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Mode 0 sends nothing. Toc modes report the issueId field, mode 6 sends no extras, and
     * article modes send both ids. The notification is removed in every case.
     */
    private void sendDownloadError(int downloadMode, String digasId) {
        AppLog.debugTagged(TAG, "sendDownloadError() called with: " + "mode = [" + downloadMode + "], digasId = [" + digasId + "]");
        Intent intent;
        switch (downloadMode) {
            case 0:
                break;
            case 2:
            case 3:
            case 5:
                intent = new Intent(
                        "ACTION_DOWNLOAD_TOC_FAILED");
                intent.putExtra("EXTRA_READER_ISSUE_ID",
                        issueId);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        intent);
                break;

            case 6:
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        "ACTION_DOWNLOAD_COMMON_PACKAGE_FAILED"));
                break;

            case 1:
            case 4:
                intent = new Intent(
                        "ACTION_DOWNLOAD_ARTICLE_FAILED");
                intent.putExtra("EXTRA_READER_DIGAS_ID",
                        digasId);
                intent.putExtra("EXTRA_READER_ISSUE_ID",
                        issueId);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        intent);
                break;
        }

        cancelNotification();
    }

    /**
     * Unlike sendDownloadError, this resets the download itself for article modes 1 and 4. Mode 6
     * reports an unpack failure with the same action as a download failure.
     */
    private void sendUnpackError(int downloadMode, String digasId) {
        // For modes 1 and 4 this also calls resetDownload(true). For other modes the caller is
        // left to handle the reset.
        AppLog.debugTagged(TAG, "sendUnpackError() called with: " + "mode = [" + downloadMode + "], digasId = [" + digasId + "]");
        Intent intent;
        switch (downloadMode) {
            case 0:
                break;

            case 2:
            case 3:
            case 5:
                intent = new Intent(
                        "ACTION_UNPACK_TOC_FAILED");
                intent.putExtra("EXTRA_READER_ISSUE_ID",
                        issueId);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        intent);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent("ACTION_HIDE_LOADING_OVERLAY"));

                break;

            // Toc modes also hide the loading overlay, which downloadFile showed for modes 2, 3
            // and 5.
            case 6:
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent(
                                "ACTION_DOWNLOAD_COMMON_PACKAGE_FAILED"));
                break;

            case 1:
            case 4:
                intent = new Intent(
                        "ACTION_UNPACK_ARTICLE_FAILED");
                intent.putExtra("EXTRA_READER_DIGAS_ID",
                        digasId);
                intent.putExtra("EXTRA_READER_ISSUE_ID",
                        issueId);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        intent);
                resetDownload(true);

                break;
        }

        cancelNotification();
    }

    /**
     * The isError flag tells LocalDownloadManager whether the stop was a failure (true) or a
     * cancel or end of queue (false). The issueId field identifies the issue.
     */
    private void resetDownload(boolean isError) {
        LocalDownloadManager.getInstance(getApplicationContext()).sendDownloadCanceledInformation(issueId, isError);
        cancelNotification();
    }

    // @formatter:off
	private boolean decompressFile(String path, String dest,
			String compressionFormat, String digasId, int downloadMode,
			boolean redirect) {
        // @formatter:on
		if ("tar".equals(compressionFormat)) {
			try {
				// untarFile extracts the archive into dest. On false, control falls through to
				// sendUnpackError. On true, the mode's completion broadcast is sent and the method
				// returns the result of deleting the archive.
				if (FileHelper.untarFile(path, dest)) {
					AppLog.debugTagged(TAG, "decompressFile ready downloadMode: "
                            + downloadMode);

                    // Each mode has its own completion event. Modes 2, 3 and 5 also hide the
                    // loading overlay that downloadFile showed.
                    switch (downloadMode) {
						case 0:
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
									new Intent("ACTION_DOWNLOAD_ISSUE_COMPLETE"));
							break;

						case 1: {
							AppLog.debugTagged(TAG, "dwld decompressFile mCancelNext: " +
									cancelNext);
                            // The article is marked downloaded before the chaining decision, so it
                            // counts as done even when the chain stops.
                            LocalDownloadManager.getInstance(getApplicationContext())
									.markArticleDownloaded(digasId);

                            // Normally the next article is queued. For a preview issue or in
                            // single-download mode, the flags are cleared and cancelNext is set,
                            // so the following mode 1 completion clears the flag instead of
                            // queuing yet another article.
                            if(!cancelNext) {
                                boolean fullAccess = IssueStatusProvider.getInstance(
                                        getApplicationContext())
                                        .hasFullAccess();

                                LocalDownloadManager.getInstance(getApplicationContext())
                                        .downloadNextArticle(digasId, fullAccess);

                                AppLog.debugTagged(TAG, "IssueStatusProvider.getInstance(getApplicationContext()).currentIsPreview(): " + IssueStatusProvider.getInstance(getApplicationContext()).isCurrentPreview());
                                AppLog.debugTagged(TAG, "LocalDownloadManager.getInstance(getApplicationContext()).isDownloadSingleMode(): " + LocalDownloadManager.getInstance(getApplicationContext()).isSingleDownloadMode());
                                if(    IssueStatusProvider.getInstance(getApplicationContext()).isCurrentPreview()
                                    || LocalDownloadManager.getInstance(getApplicationContext()).isSingleDownloadMode()) {
                                    AppLog.debugTagged(TAG, "<cancel next> because this is a preview Issue or because settings prevent download queue without wlan");
                                    LocalDownloadManager.getInstance(getApplicationContext()).setDownloadFlags(false, downloadMode);
                                    cancelNext = true;
                                }
                            } else {
                                cancelNext = false;
                            }

                            // A null current issue means LocalDownloadManager was reset in the
                            // meantime, so no completion event is sent.
                            if (LocalDownloadManager.getInstance(getApplicationContext())
                                    .getCurrentIssueId() != null) {
                                AppLog.debugTagged(TAG, "send ACTION_DOWNLOAD_ARTICLE_COMPLETE (mode article) issueId: " +
                                        LocalDownloadManager.getInstance(getApplicationContext()).getCurrentIssueId());
                                Intent intent = new Intent(
                                        "ACTION_DOWNLOAD_ARTICLE_COMPLETE");
                                intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
                                intent.putExtra("EXTRA_READER_DIGAS_ID", digasId);

                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            } else {
                                AppLog.debugTagged(TAG, "LocalDownloadManager reset no event");
                            }
							break;
						}

						// A refresh completes without chaining to any further article.
						case 4: {
							AppLog.debugTagged(TAG, "send ACTION_DOWNLOAD_ARTICLE_COMPLETE (refresh article)");
							Intent intent = new Intent(
									"ACTION_DOWNLOAD_ARTICLE_COMPLETE");
							intent.putExtra("EXTRA_READER_ISSUE_ID", issueId);
							intent.putExtra("EXTRA_READER_DIGAS_ID", digasId);

							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
									intent);
							break;
						}

						case 5: {
							// Reads the toc just unpacked. The overlay is hidden before the check,
							// so it also disappears when the toc is missing or empty. In that case
							// no completion or error event is sent.
							TocResponse toc = FileHelper.loadToc(
									getApplicationContext(), issueId);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
									new Intent("ACTION_HIDE_LOADING_OVERLAY"));
							if (toc != null && toc.getToc() != null && toc.getToc().size() > 0) {
								boolean fullAccess = IssueStatusProvider.getInstance(
										getApplicationContext()).hasFullAccess();
								IssueStatusProvider.getInstance(getApplicationContext())
										.setCurrentToc(toc);
								String newDigasId = toc.getToc().get(0)
										.getDigasId();
								// later errors refer to the first article of the toc
								digasId = newDigasId;
								// The flags are cleared before starting the article queue from the
								// first toc entry.
								LocalDownloadManager.getInstance(
												getApplicationContext()).setDownloadFlags(false, downloadMode);

                                LocalDownloadManager.getInstance(getApplicationContext())
										.startNewDownloadFromDigasId(issueId, newDigasId,
                                                true, fullAccess, false);

								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
										new Intent(
												"ACTION_DOWNLOAD_TOC_COMPLETE"));
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
										new Intent(
												"ACTION_HIDE_LOADING_OVERLAY"));

							}

							break;
						}

						case 6: {
							Intent intent = new Intent(
									"ACTION_DOWNLOAD_COMMON_PACKAGE_COMPLETE");
							// The extra is added only when true. A receiver reading it with
							// default false sees the same value either way.
							if (redirect) {
								intent.putExtra("EXTRA_REDIRECT_AFTER_DOWNLOAD", true);
							}

							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
							break;

						}

						// Modes 2 and 3 only clear the flags and signal completion. Unlike mode 5,
						// they start no article download.
						case 2:
						case 3:
							AppLog.debugTagged(TAG, "send ACTION_DOWNLOAD_TOC_COMPLETE");
							LocalDownloadManager.getInstance(
									getApplicationContext()).setDownloadFlags(false, downloadMode);

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
									new Intent(
											"ACTION_DOWNLOAD_TOC_COMPLETE"));
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
									new Intent(
											"ACTION_HIDE_LOADING_OVERLAY"));

							break;

					}

					// The archive is deleted only after the completion broadcast has been sent.
					return FileHelper.deleteFile(path);
				}

				sendUnpackError(downloadMode, digasId);

				return false;
			} catch (IOException e) {
				sendUnpackError(downloadMode, digasId);
				e.printStackTrace();
			} catch (ArchiveException e) {
				sendUnpackError(downloadMode, digasId);
				e.printStackTrace();
			}
		} else {
			// Any compression format other than "tar" is treated as an unpack failure without
			// trying to read the file.
			sendUnpackError(downloadMode, digasId);
		}

		return false;
	}

	private void showDownloadNotification() {
		// Shown only while a mode 1 article download is in progress. This runs on the main thread
		// and reads state written by the worker.
		if(downloading && (this.downloadMode == 1)) {
			// open app intent
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.setAction(Intent.ACTION_MAIN);

			// The random request code, below 100000, usually keeps this PendingIntent apart from
			// earlier ones. FLAG_ONE_SHOT lets it fire only once.
			PendingIntent pIntent = PendingIntent.getActivity(this, (int) (Math.random() * 100000), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			// create intent to cancel the download
			Intent cancelDownloadIntent = new Intent(this, CancelDownloadService.class);

			// The cancel button starts CancelDownloadService rather than sending a broadcast
			// directly.
			PendingIntent cancelDownloadPIntent = PendingIntent.getService(this, (int) (Math.random() * 100000), cancelDownloadIntent, PendingIntent.FLAG_ONE_SHOT);


			// notification title
			String notification_title = getString(
					R.string.download_notification_title)
					.replace("##issue##",
							DataUtils.toMonthYear(issueId));


			// notification
			NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.ic_notifications)
					.setContentTitle(notification_title)
					.setContentText(getString(R.string.download_notification_description))
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentIntent(pIntent)
					.addAction(android.R.drawable.ic_delete, getString(R.string.download_notification_cancel_button), cancelDownloadPIntent);

			// send notification
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses id 1, the same id cancelNotification removes, so a new notification replaces
			// the old one.
			manager.notify(1, notification.build());
		}
	}

	/**
	 * Cancelling id 1 when no notification is showing has no effect, which is why many paths call
	 * this without checking.
	 */
	private void cancelNotification() {
		// remove notification
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1);
	}


}
