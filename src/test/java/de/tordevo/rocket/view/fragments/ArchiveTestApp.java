/*
 * Helpers for the archive tests: a fresh server state, and MainActivity launched through AppStart
 * with the first-start tracking dialog dismissed. They open the archive from the home cover's
 * button and read views back: the year spinner's entries, the grid's titles in order, dialog
 * texts, and the drawer's state after frames are drawn to run its slide. loggedInUser registers
 * over HTTP and optionally records a purchase, then writes the returned token into the app's
 * preferences. The app then acts as logged in without the login screen. The static controller is
 * set by startAtHome so tests can drive later lifecycle steps.
 */
package de.tordevo.rocket.view.fragments;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/** The archive tests' plumbing: the app started at its home cover, the archive opened from there. */
final class ArchiveTestApp {

    private ArchiveTestApp() {
    }

    /** Starts the stand-in server with a fresh state folder. */
    static PublisherServer startServer(String name) throws Exception {
        // The folder name ends in -state; existing files in it are deleted before the server
        // starts on it.
        File state = new File("target/" + name + "-state");
        if (state.isDirectory()) {
            for (File file : state.listFiles()) {
                file.delete();
            }
        }
        return PublisherServer.start(new File("stubs/server/data"), state);
    }

    /** The controller of the activity startAtHome started, for the steps of its lifecycle. */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** Starts MainActivity as the launcher does and runs until the home cover shows. */
    static MainActivity startAtHome() throws Exception {
        // Launches as the launcher does, with 150 handed to AppStart.launch; the field keeps the
        // controller for later lifecycle calls.
        controller = AppStart.launch(150);
        MainActivity activity = controller.get();
        // the user closes the tracking notice of the first start
        if (dialog(activity) != null) {
            dialog(activity).getDialog().findViewById(R.id.dialog_btn_cancel).performClick();
            AppStart.run(300);
        }
        return activity;
    }

    /** Taps the home cover's archive button and runs until the grid has loaded the selected entry. */
    static void openArchive(MainActivity activity) throws Exception {
        activity.findViewById(R.id.home_btn_archive).performClick();
        // Waits until the archive fragment is resumed and its year spinner has an adapter, then
        // runs 2 s more for the grid to load.
        runUntil(() -> archive(activity) != null && archive(activity).isResumed() && yearSpinner(activity).getAdapter() != null);
        AppStart.run(2000);
    }

    /** Lets the drawer's slide run (it moves as the window is drawn) and tells whether it is open. */
    static boolean drawerOpened(MainActivity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // 30 draws, 40 ms apart, give the slide about 1.2 s of frames before the END-side state is
        // read.
        for (int i = 0; i < 30; i++) {
            decor.draw(new android.graphics.Canvas(bitmap));
            AppStart.run(40);
        }
        return ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.END);
    }

    static IssueArchiveFragment archive(MainActivity activity) {
        // The fragment is looked up under its class name used as tag.
        return (IssueArchiveFragment) activity.getFragmentManager().findFragmentByTag(IssueArchiveFragment.class.getName());
    }

    static Spinner yearSpinner(MainActivity activity) {
        return (Spinner) activity.findViewById(R.id.gallery_filter_year);
    }

    static List<String> spinnerItems(MainActivity activity) {
        List<String> items = new ArrayList<>();
        Spinner spinner = yearSpinner(activity);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }

    /** Chooses an entry of the year spinner as the user does, and lets the grid load it. */
    static void select(MainActivity activity, String item) throws Exception {
        // The entry is found by its label, so item must match a spinner entry exactly; then 2.5 s
        // let the grid reload.
        yearSpinner(activity).setSelection(spinnerItems(activity).indexOf(item));
        AppStart.run(2500);
    }

    /** The titles under the covers the grid shows, in their order. */
    static List<String> gridTitles(MainActivity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.issueList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only children currently laid out are read, so covers scrolled off screen are not
            // included.
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.issue_title)).getText().toString());
        }
        return titles;
    }

    /** The dialog CustomDialog shows, or null. */
    static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("CustomDialog");
    }

    static String dialogText(MainActivity activity, int id) {
        return ((TextView) dialog(activity).getDialog().findViewById(id)).getText().toString();
    }

    /**
     * Server side only: registers an account and, with an issue given as {periodical, volume,
     * issue, google sku}, records its purchase as the Play purchase check would. The app gets the
     * session token as its login stores it.
     */
    static void loggedInUser(MainActivity activity, String[] purchase) throws Exception {
        // The payload of the register reply is the session token.
        String token = payload(post("/api/register", "<register><email>archive@example.org</email><password>secret</password></register>"));
        if (purchase != null) {
            // purchase[0] to [3] fill periodical, volume, issue and sku in that order; shop is
            // always GOOGLE.
            post("/api/purchase", "<purchase><token>" + token + "</token><periodical>" + purchase[0] + "</periodical><volume>"
                    + purchase[1] + "</volume><issue>" + purchase[2] + "</issue><shop>GOOGLE</shop><sku>" + purchase[3]
                    + "</sku><receipt>receipt-1</receipt></purchase>");
        }
        // Stored under pref_basic_token, as a login stores it, so the app acts for this account.
        de.tordevo.rocket.model.util.PreferenceHelper.putBasicsString(activity, R.string.pref_basic_token, token);
    }

    private static String post(String path, String xml) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PublisherServer.PORT + path).openConnection();
        // Sends the XML in UTF-8 and reads the whole reply; an error status makes getInputStream
        // throw, which fails the test.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String payload(String envelope) {
        // 9 is the length of "<payload>"; for example, "<r><payload><![CDATA[t1]]></payload></r>"
        // gives "t1" once the CDATA markers are removed.
        String text = envelope.substring(envelope.indexOf("<payload>") + 9, envelope.indexOf("</payload>"));
        return text.replace("<![CDATA[", "").replace("]]>", "");
    }

    static void runUntil(BooleanSupplier condition) throws Exception {
        // The same bound as the reader tests: up to 150 steps of 200 ms, returning silently if the
        // condition never holds.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            AppStart.run(200);
        }
    }
}
