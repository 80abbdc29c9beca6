/*
 * Fetches an issue's animated cover video in the background and returns a path to play it from,
 * optionally sending a local broadcast afterwards. The issue's local video path wins when that
 * file exists. Otherwise the returned path is a cache file named after the MD5 of the cover URL.
 * With copyToAssets, the download is written to the local path while the cache path is returned. A
 * download happens only on Wi-Fi, only when no local file exists, and only when the cache file is
 * missing or copyToAssets is set.
 */
package de.tordevo.rocket.model.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.network.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadCoverVideoTask extends AsyncTask<Article, Void, String> {

    private Context context;

    /**
     * This is opened during the download and disconnected at the end of loadVideo.
     */
    private HttpURLConnection connection;

    /**
     * When this is true, a missing local video is downloaded to the local path even if a cached
     * copy already exists.
     */
    private boolean copyToAssets;
    /**
     * This controls whether onPostExecute sends the loaded broadcast.
     */
    private boolean notifyOnLoad;

    private Article issue;


    public LoadCoverVideoTask(Context context, boolean copyToAssets, boolean notifyOnLoad) {
        AppLog.debug("LoadCoverVideoTask: created");

        this.context = context;
        this.copyToAssets = copyToAssets;
        this.notifyOnLoad = notifyOnLoad;
    }

    @Override
    protected String doInBackground(Article... issueVo) {
        return loadVideo(issueVo);
    }

    @Override
    protected void onPostExecute(String videoPath) {
        notifyCoverLoaded(videoPath);
    }

    protected String loadVideo(Article... issueVo) {
        // Only the first argument is used, and it is also kept in the issue field.
        issue = issueVo[0];

        String videoPath = FileHelper.getVideoPath(context, issue, "Video");
        AppLog.debug("LoadCoverVideoTask: local videoPath=" + videoPath);
        File localVideo = new File(videoPath);

        File cacheVideo = null;
        String resultPath = videoPath;

        // Without a local video the cache location is used, unless
        // copyToAssets asks for a complete local copy to be created.
        if (!localVideo.exists()) {
            // The same URL always hashes to the same name, so repeated runs find the earlier cache
            // file. The hash is appended directly to the cache directory path.
            String filename = DataUtils.md5(issue.getCoverVideo().getUrl());
            resultPath = FileHelper.getCacheDirPath(context) +filename;
            AppLog.debug("LoadCoverVideoTask: cache videoPath=" + resultPath);

            // Without copyToAssets, the download target becomes the cache file. With it, the
            // target stays the local path.
            if (!copyToAssets) {
                videoPath = resultPath;
            }

            cacheVideo= new File(resultPath);
        }

        AppLog.debug("LoadCoverVideoTask localVideo.exists(): " + localVideo.exists());
        AppLog.debug("LoadCoverVideoTask cacheVideo: " + cacheVideo);
        AppLog.debug("LoadCoverVideoTask mCopyToAssets: " + copyToAssets);
        AppLog.debug("LoadCoverVideoTask mNotify: " + notifyOnLoad);

        // Cases: local file exists, so no download and the local path is returned. Local file
        // missing and cache present without copyToAssets, so no download and the cache path is
        // returned. Local file missing with copyToAssets, so the local file is downloaded whatever
        // the cache holds. Not on Wi-Fi, so no download, and the returned path may name a file
        // that does not exist.
        if (NetworkUtils.getConnectionType(context) == ConnectivityManager.TYPE_WIFI
                && ! localVideo.exists() && (cacheVideo == null || ! cacheVideo.exists() || copyToAssets)) {
            AppLog.debug("LoadCoverVideoTask read file ");
            URL url = null;

            try {
                url = new URL(issue.getCoverVideo().getUrl());
                connection = null;
                connection = (HttpURLConnection) url.openConnection();
                connection.getContentLength();

                File targetFile = new File(videoPath);
                // Creating the parent directories first lets FileOutputStream open the target
                // path.
                if(!targetFile.exists()){
                    targetFile.getParentFile().mkdirs();
                    targetFile.createNewFile();
                }

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(videoPath);

                byte data[] = new byte[1024];
                int count;
                AppLog.debug("LoadCoverVideoTask: lese inputstream");
                // The body is copied in chunks of up to 1024 bytes until read returns -1 at the
                // end of the stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
                // A failed or broken-off download must not stay behind as a local video.
                new File(videoPath).delete();
            }
        }

        // Runs whether or not a download was attempted. The null check covers the cases where no
        // connection was opened.
        if (connection != null) {
            connection.disconnect();
        }

        // This is the local path when the local file existed at the start, and the cache path
        // otherwise.
        return resultPath;
    }

    protected void notifyCoverLoaded(String result) {
        // The broadcast carries no extras, not even the path. It is sent whether or not a download
        // took place or succeeded.
        if (notifyOnLoad) {
            // Announce that the animated cover has been loaded.
            Intent intent = new Intent("ACTION_NOTIFY_ANIMATED_COVER_LOADED");
            // LocalBroadcastManager delivers the intent only to receivers registered inside this
            // app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
