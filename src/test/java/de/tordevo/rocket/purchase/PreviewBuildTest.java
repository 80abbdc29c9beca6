/*
 * Makes the app a preview build by rewriting the package's version name before AppInfo recomputes
 * its version parameters. It then drives the home menu and the settings in one activity against a
 * local PublisherServer. Popup items are fired through the shadow's click listener. App rating
 * shows a dialog with star views. Deleting the common package removes a marker file and downloads
 * the content again. The HTML test item replaces the content frame. In the settings, picking the
 * second server stores config_url as the default server and reloads, after which the base URL
 * points at the local server's api path.
 */
package de.tordevo.rocket.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.HtmlTestFragment;
import de.tordevo.rocket.view.fragments.SettingsFragment;
import de.tordevo.standin.server.PublisherServer;

/**
 * A preview build (version name containing "preview"): the home menu with the HTML test page,
 * the common-package reload and the app rating; the settings with the development entries and the
 * server switch, which reloads the app from the chosen server.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewBuildTest {

    @Test
    public void previewBuildOffersTheHomeMenuAndTheDevelopmentSettings() throws Exception {
        PublisherServer server = PurchaseTestSupport.startServer("test-state-preview");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The version name is changed in Robolectric's package manager before
            // initVersionParameters, so the recomputed parameters contain "preview". The activity
            // is launched only after that.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.6.0-preview";
            AppInfo.getInstance(app).initVersionParameters(false);
            MainActivity activity = PurchaseTestSupport.startAtHomeCover();
            Context context = activity.getApplicationContext();

            View menu = activity.findViewById(R.id.menu);
            assertEquals(View.VISIBLE, menu.getVisibility());
            menu.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The listener is called directly with the menu item, as a tap on the entry would call
            // it, without showing the popup.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_show_app_rating));
            AppStart.run(500);
            Dialog rating = ShadowDialog.getLatestDialog();
            assertTrue(rating.isShowing());
            assertNotNull(rating.findViewById(R.id.star_5));
            rating.dismiss();

            // The app never creates this file. It disappears only if the common package folder was
            // emptied or replaced, and isContentDownloaded confirms that the content came back.
            File marker = new File(FileHelper.getCommonPackageDir(context), "marker");
            assertTrue(marker.createNewFile());
            menu.performClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete_common));
            // Three seconds let the delete and the download after it complete.
            AppStart.run(3000);
            assertFalse(marker.exists());
            assertTrue(FileHelper.isContentDownloaded(context));

            menu.performClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_html_test));
            AppStart.run(1000);
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HtmlTestFragment);
            // Leaving the HTML test page returns to the home cover, so its settings button is
            // available to openSettings.
            activity.onBackPressed();
            AppStart.run(2000);

            SettingsFragment settings = PurchaseTestSupport.openSettings(activity);
            assertNotNull(settings.findPreference(activity.getString(R.string.pref_development_local_html_key)));
            PurchaseTestSupport.clickPreference(settings, R.string.pref_default_server);
            Dialog servers = ShadowDialog.getLatestDialog();
            // Index 1 of the server list is the entry whose value is config_url, as the first
            // assertion below shows.
            shadowOf(((AlertDialog) servers).getListView()).performItemClick(1);
            AppStart.run(5000);
            assertEquals(activity.getString(R.string.config_url), PreferenceHelper.getDefaultString(context, R.string.pref_default_server, null));
            // Reloading from the chosen server replaces the stored base URL with the local
            // server's api path on PublisherServer.PORT.
            assertEquals("http://127.0.0.1:" + PublisherServer.PORT + "/api",
                    PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, null));
        } finally {
            server.stop();
        }
    }
}
