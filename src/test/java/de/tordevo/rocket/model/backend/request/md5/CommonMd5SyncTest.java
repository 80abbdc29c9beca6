/*
 * Downloads the common package through a DownloadHost, then overwrites its stored md5 and leaves a
 * marker file in the package directory, and runs CommonMd5Loader's request as MainActivity does at
 * start. The loader must notice the mismatch, delete the package and download it again. Three
 * things prove it: the marker is gone, the md5 file holds its original text again, and
 * account.html is back.
 */
package de.tordevo.rocket.model.backend.request.md5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordevo.rocket.model.backend.api.RequestManager;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.services.DownloadHost;
import de.tordevo.rocket.model.util.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class CommonMd5SyncTest {

    @Test
    public void aStaleCommonMd5RemovesTheCommonPackageAndLoadsItAgain() throws Exception {
        DownloadHost host = new DownloadHost("common-md5-test-server-state", "ACTION_DOWNLOAD_COMMON_PACKAGE_COMPLETE");
        try {
            Context context = host.context;
            LocalDownloadManager.getInstance(context).downloadCommonPackage(false);
            host.runUntil("ACTION_DOWNLOAD_COMMON_PACKAGE_COMPLETE");
            assertTrue(FileHelper.isContentDownloaded(context));
            File md5 = new File(FileHelper.getCommonContentUrl(context, "md5", true, null));
            String current = new String(Files.readAllBytes(md5.toPath()), StandardCharsets.US_ASCII);
            File marker = new File(FileHelper.getCommonPackageDir(context), "marker");
            // The marker is created after the download, so only removing the directory can make it
            // disappear.
            assertTrue(marker.createNewFile());
            Files.write(md5.toPath(), "stale".getBytes(StandardCharsets.US_ASCII));

            // as MainActivity checks it at start
            CommonMd5Loader loader = new CommonMd5Loader(context);
            RequestManager.getInstance(context).addToRequestQueue(loader.getRequest());
            // Waits again for the same completion action, this time sent by the second download.
            host.runUntil("ACTION_DOWNLOAD_COMMON_PACKAGE_COMPLETE");
            assertFalse(marker.exists());
            assertEquals(current, new String(Files.readAllBytes(md5.toPath()), StandardCharsets.US_ASCII));
            assertTrue(new File(FileHelper.getCommonContentUrl(context, "", true, "account.html")).isFile());
        } finally {
            host.server.stop();
        }
    }
}
