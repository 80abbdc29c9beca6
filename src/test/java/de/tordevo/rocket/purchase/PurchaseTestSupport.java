/*
 * Shared helpers for the purchase and settings tests, which advance the app by calling
 * AppStart.run with a time. startServer clears a state folder and starts PublisherServer.
 * startAtHomeCover, openSettings and clickPreference drive the UI, and awaitDialog polls dialog
 * fragments for a text. register and afterAcceptedPurchase call the app's script bridge and
 * purchase manager directly. subscribedTopics and trackedEvents read private fields of the
 * messaging and analytics classes by reflection.
 */
package de.tordevo.rocket.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;


import com.google.firebase.messaging.FirebaseMessaging;
import com.localytics.android.Localytics;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.InAppPurchaseManager;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.error.PurchaseEntry;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.fragments.SettingsFragment;
import de.tordevo.rocket.view.views.shared.LoadingOverlayView;
import de.tordevo.standin.server.PublisherServer;

/** Plumbing of the purchase and settings tests: start, wait, dialogs, purchases behind the store check. */
final class PurchaseTestSupport {

    private PurchaseTestSupport() {
    }

    /** Starts the stand-in server with a fresh state folder target/<name>. */
    static PublisherServer startServer(String name) throws Exception {
        // The relative path resolves against the test's working directory.
        File state = new File("target", name);
        if (state.isDirectory()) {
            // Files of the previous run are deleted one by one and the results ignored, so a test
            // starts from the shared data folder and an emptied state folder.
            for (File f : state.listFiles()) {
                f.delete();
            }
        }
        return PublisherServer.start(new File("stubs/server/data"), state);
    }

    /** Starts MainActivity as the launcher does and runs until the home cover shows. */
    static MainActivity startAtHomeCover() throws Exception {
        // After launch, one second of run time lets the home cover load before the test looks up
        // its views.
        MainActivity activity = AppStart.launch(150).get();
        AppStart.run(1000);
        return activity;
    }

    /** Opens the settings with the home cover's settings button. */
    static SettingsFragment openSettings(MainActivity activity) throws Exception {
        activity.findViewById(R.id.home_btn_settings).performClick();
        AppStart.run(1000);
        // The result is whatever fragment now fills content_frame. The cast throws
        // ClassCastException if the click showed something else.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks the preference with this key in the settings list, as a tap on it does. */
    static void clickPreference(SettingsFragment settings, int key) throws Exception {
        Preference preference = settings.findPreference(settings.getString(key));
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so comparing identities
            // finds the row. performItemClick then runs the list's click handling, and 300 ms more
            // let any dialog it opens appear.
            if (list.getAdapter().getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                AppStart.run(300);
                return;
            }
        }
        // A preference that exists but has no row in the list fails the test here.
        throw new AssertionError("preference not listed: " + preference.getKey());
    }

    /** The push topics the messaging stand-in holds. */
    @SuppressWarnings("unchecked")
    static Set<String> subscribedTopics() throws Exception {
        // topics is a private instance field, read from the singleton the app uses.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    /** The events the analytics stand-in received, each as "tag {attributes}". */
    @SuppressWarnings("unchecked")
    static List<String> trackedEvents() throws Exception {
        // taggedEvents is read as a static field, hence the null receiver. Each of its entries
        // pairs a tag with its attribute map.
        Field events = Localytics.class.getDeclaredField("taggedEvents");
        events.setAccessible(true);
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Map<String, String>> e : (List<Map.Entry<String, Map<String, String>>>) events.get(null)) {
            // Copying into a TreeMap sorts the attributes by key, so the string is stable for
            // exact comparison, for example "open {a=1, b=2}".
            result.add(e.getKey() + " " + new TreeMap<String, String>(e.getValue()));
        }
        return result;
    }

    /** Whether the loading overlay on the window shows. */
    static boolean loadingOverlayShown(Activity activity) {
        // The overlay is searched among the decor view's direct children only, and the first one
        // found decides.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof LoadingOverlayView) {
                return decor.getChildAt(i).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    /** Runs until a showing dialog holds a text containing this one, and returns it, or null. */
    static Dialog awaitDialog(Activity activity, String text) throws Exception {
        // Up to 100 rounds of 100 ms, about ten seconds of run time, before giving up with null.
        for (int i = 0; i < 100; i++) {
            // Only dialogs owned by a DialogFragment are seen. A dialog shown without a fragment
            // is never returned.
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()
                        && holdsText(((DialogFragment) f).getDialog().getWindow().getDecorView(), text)) {
                    return ((DialogFragment) f).getDialog();
                }
            }
            AppStart.run(100);
        }
        return null;
    }

    /**
     * Depth-first over the view tree. Any TextView whose text contains the wanted text as a
     * substring counts.
     */
    private static boolean holdsText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (holdsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Begins behind the store's signature check: makes the calls that
     * InAppPurchaseManager.onIabPurchaseFinished makes for an accepted Play purchase (inventory
     * refresh, ghost id from the order id, the receipt stored unverified, then the login whose end
     * sends the app's verify request to the server).
     */
    static void afterAcceptedPurchase(Context context, String orderId, String receipt) throws Exception {
        InAppPurchaseManager purchases = InAppPurchaseManager.getInstance(context);
        // The current issue gives the key under which the receipt is stored unverified.
        Article issue = IssueStatusProvider.getInstance(context).getCurrentIssue();
        // The purchase JSON is built by concatenation, so orderId and receipt must not contain
        // quotes or backslashes.
        PurchaseEntry info = new PurchaseEntry("{\"orderId\":\"" + orderId + "\",\"productId\":\"sp_2024_1\",\"purchaseToken\":\"" + receipt + "\"}");
        purchases.refreshPurchaseData(info.getSku(), "onIabPurchaseFinished");
        purchases.saveGhostId(context, info);
        purchases.setPurchaseUnverified(issue.getKey(), purchases.getShopName(), receipt, null);
        Backend.login(context, 2, true, null, issue);
    }

    /** Registers a new account as the account page's script does, and runs until it is logged in. */
    static void register(Context context, String email) throws Exception {
        // The JSON is the payload the account page's script passes: email, password, salutation,
        // names and a marketing object with value 0.
        new JSInterface(context).register("{\"email\":\"" + email + "\",\"password\":\"secret12\",\"salutation\":\"Frau\","
                + "\"firstname\":\"Erika\",\"lastname\":\"Muster\",\"marketing\":{\"value\":\"0\",\"text\":\"-\"}}");
        // Polls at most 50 times 100 ms for AccountStore to report a login, and returns even if it
        // never does. One more second lets the work started by the login settle.
        for (int i = 0; i < 50 && !AccountStore.getInstance(context).hasLogin(); i++) {
            AppStart.run(100);
        }
        AppStart.run(1000);
    }
}
