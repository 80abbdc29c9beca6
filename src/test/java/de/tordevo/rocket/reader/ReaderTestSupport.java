package de.tordevo.rocket.reader;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

import org.robolectric.Robolectric;

/**
 * Shared plumbing of the download and reader tests: a server state holding one registered account
 * with a subscription of the publication SP (granted by the server, as if bought earlier), that
 * account's login stored in the app, and the start of MainActivity up to the home cover.
 */
final class ReaderTestSupport {

    static final String EMAIL = "reader@example.org";
    static final String PASSWORD = "secret1";
    /**
     * The issue id that the read state, the favourites query and the downloaded-file paths all
     * use.
     */
    static final String ISSUE = "SP_2024_1";

    private ReaderTestSupport() {
    }

    /** Starts the stand-in server on a fresh state dir; subscriber true seeds the subscribed account. */
    static PublisherServer startServer(String stateName, boolean subscriber) throws Exception {
        // A folder under target/ named per test; it is deleted recursively and recreated, so no
        // earlier run's state carries over.
        File state = new File("target/" + stateName);
        FileHelper.deleteRecursively(state);
        state.mkdirs();
        if (subscriber) {
            try (FileWriter out = new FileWriter(new File(state, "users.json"))) {
                // One registered account whose passwordHash is the SHA-256 hex of the salt string
                // followed by the password, matching the salt field written next to it.
                out.write("[{\"id\":\"u1\",\"kind\":\"registered\",\"login\":\"" + EMAIL + "\",\"salt\":\"00\","
                        + "\"passwordHash\":\"" + sha256("00" + PASSWORD) + "\",\"purchases\":[],"
                        + "\"subscriptions\":[{\"periodical\":\"SP\",\"shop\":\"google\",\"sku\":\"sp_abo\",\"receipt\":\"r1\",\"time\":1}],\"created\":1}]");
            }
        }
        // The server reads its fixed data from stubs/server/data and writes changes into the state
        // folder.
        return PublisherServer.start(new File("stubs/server/data"), state);
    }

    /** Stores the account's login in the app, as the account screen does after a login. */
    static void storeLogin(android.content.Context context) {
        AccountStore store = AccountStore.getInstance(context);
        // The email goes into filePath and the password into fileName; saveUser persists both.
        store.getUser().filePath = EMAIL;
        store.getUser().fileName = PASSWORD;
        store.saveUser();
    }

    /** Starts MainActivity and runs until the home cover shows; full also waits for full access. */
    static MainActivity startToHomeCover(boolean full) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                AppStart.launcherIntent()).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Runs up to 150 rounds of 200 ms. It stops once the cover shows and, when full is set,
        // once full access is known and the secondary button is shown. With full false, the right
        // side is skipped.
        for (int i = 0; i < 150 && !(AppStart.homeCoverShown(decor)
                && (!full || IssueStatusProvider.getInstance(activity).hasFullAccess()
                    && decor.findViewById(R.id.button_secondary).isShown())); i++) {
            AppStart.run(200);
        }
        // One more half second for work posted as the cover appears.
        AppStart.run(500);
        return activity;
    }

    /** Starts the app with the subscribed account on Wi-Fi and opens the reader with the read button. */
    static MainActivity openReader() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        storeLogin(context);
        network(context, true);
        final MainActivity activity = startToHomeCover(true);
        activity.findViewById(R.id.button_main).performClick();
        // Returns once article 2001's page shows its content.html, or after the 30 s bound.
        runUntil(() -> page(activity, "2001") != null && loaded(page(activity, "2001"), "2001"));
        return activity;
    }

    static de.tordevo.rocket.view.views.reader.ArticlePageView page(Activity activity, String digasId) {
        View pager = activity.findViewById(R.id.pager);
        // Pages are tagged with their article id, so findViewWithTag finds the one for digasId;
        // null when no pager is shown.
        return pager == null ? null : (de.tordevo.rocket.view.views.reader.ArticlePageView) pager.findViewWithTag(digasId);
    }

    /** Whether the page's web view shows the article's content.html. */
    static boolean loaded(View page, String digasId) {
        android.webkit.WebView web = page == null ? null : find(page, android.webkit.WebView.class);
        // For digasId "2002", a URL ending in "2002/content.html" matches; a page not yet loaded
        // has a null URL and gives false.
        return web != null && web.getUrl() != null && web.getUrl().endsWith(digasId + "/content.html");
    }

    /** The JS bridge object a page's script reaches as "Android". */
    static de.tordevo.rocket.model.util.jsbridge.JSInterface bridge(android.webkit.WebView web) {
        // The shadow returns the object registered with addJavascriptInterface under that name;
        // the cast fails if it is of another type.
        return (de.tordevo.rocket.model.util.jsbridge.JSInterface) org.robolectric.Shadows.shadowOf(web).getJavascriptInterface("Android");
    }

    /** Runs the app until the condition holds (at most about 30 s). */
    static void runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 150 steps of 200 ms bound the wait; the condition is checked before each step, so one
        // already true returns without running the app.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            AppStart.run(200);
        }
    }

    /** Makes the active network Wi-Fi (wifi true) or mobile data. */
    static void network(android.content.Context context, boolean wifi) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected NetworkInfo of the chosen type replaces the active network; wifi false gives
        // mobile data.
        org.robolectric.Shadows.shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED,
                wifi ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE,
                0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** The first view of the given class under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, the root before its children and children in order; the first
        // match wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static DialogFragment dialog(Activity activity) {
        // Returns null when no dialog is shown under that tag.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("CustomDialog");
    }

    /** Clicks a button of the shown CustomDialog. */
    static void clickDialog(Activity activity, int buttonId) throws Exception {
        dialog(activity).getDialog().findViewById(buttonId).performClick();
        AppStart.run(300);
    }

    static boolean articleDownloaded(android.content.Context context, String digasId) {
        // Builds the local path of the article's content.html in ISSUE through FileHelper and
        // tests whether that file exists.
        return new File(FileHelper.getIssueContentUrl(context, ISSUE, digasId, true, "content.html")).exists();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, so the digest gives a 64-character
            // string.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
