/*
 * Account tests call server(), then startHome(), then openAccount(). After that they act through
 * bridge() and read answers with awaitPageCall(). Answers come from the WebView shadow's last
 * loaded URL, so only the latest page call is visible and each new call overwrites the one before.
 * Tests can read the server's state folder under target afterwards to see what the server stored.
 */
package de.tordevo.rocket.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.jsbridge.JSInterface;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/**
 * Test plumbing of the account tests: a fresh stand-in server, the start up to the home cover, and
 * the account screen opened from the home cover's account button, with the page's part (page
 * loaded, bridge ready) done as the page's script would do it.
 */
final class AccountRig {

    private AccountRig() {
    }

    /** Starts the stand-in server on a fresh state folder target/<name>, with the given files in it. */
    static PublisherServer server(String name, String... stateFiles) throws IOException {
        File state = new File("target", name);
        // Deleting first keeps files from an earlier run out of this state.
        delete(state.toPath());
        state.mkdirs();
        // stateFiles alternate between a file name and its content; ("users.json", U,
        // "sessions.json", S) writes two files. A trailing name without content is skipped by the
        // i + 1 bound.
        for (int i = 0; i + 1 < stateFiles.length; i += 2) {
            Files.write(new File(state, stateFiles[i]).toPath(), stateFiles[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // The fixed data folder is the same for every test; only the state folder differs.
        return PublisherServer.start(new File("stubs/server/data"), state);
    }

    /** users.json with one registered user (password "geheim1") holding the given purchases and subscriptions. */
    static String users(String email, String purchases, String subscriptions) {
        // salt "s", password "geheim1": sha256("sgeheim1")
        return "[{\"id\":\"u1\",\"kind\":\"registered\",\"login\":\"" + email + "\",\"salt\":\"s\","
                + "\"passwordHash\":\"" + sha256("sgeheim1") + "\",\"purchases\":[" + purchases + "],"
                + "\"subscriptions\":[" + subscriptions + "],\"created\":0}]";
    }

    /** sessions.json with one session of user u1. */
    static String session(String token) {
        // The fid is built from the token, so sessions with different tokens also get different
        // fids.
        return "[{\"token\":\"" + token + "\",\"fid\":\"fid-" + token + "\",\"userId\":\"u1\",\"created\":0}]";
    }

    /** Starts MainActivity as the launcher does and runs until the home cover shows. */
    static MainActivity startHome() throws Exception {
        // AppStart.run is what lets the app advance between the steps below.
        MainActivity activity = AppStart.launch(150).get();
        AppStart.run(500);
        return activity;
    }

    /** Taps the home cover's account button and starts the account screen the app asks for. */
    static FormularActivity openAccount(MainActivity home) throws Exception {
        // Under Robolectric the click only records the requested start, so the activity is built
        // by hand from the recorded intent.
        home.getWindow().getDecorView().findViewById(R.id.home_btn_useraccount).performClick();
        AppStart.run(200);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // A null intent or any other activity fails the test, and the message shows what was
        // started.
        if (intent == null || !FormularActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the account button started " + intent);
        }
        FormularActivity account = Robolectric.buildActivity(FormularActivity.class, intent).setup().get();
        WebView page = webView(account.getWindow().getDecorView());
        // The page loads; its script then reports the bridge ready.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        bridge(account).bridge("{}");
        AppStart.run(200);
        return account;
    }

    /** The "Android" object the page's script calls. */
    static JSInterface bridge(FormularActivity account) {
        // The object registered under the name "Android"; the cast fails if it is not a
        // JSInterface.
        return (JSInterface) shadowOf(webView(account.getWindow().getDecorView())).getJavascriptInterface("Android");
    }

    /** What the app last handed to the page (a javascript: URL). */
    static String lastPageCall(FormularActivity account) {
        return shadowOf(webView(account.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /** Runs the app until the page got a call containing the text, or 20 s passed. */
    static String awaitPageCall(FormularActivity account, String text) throws Exception {
        // String.valueOf turns a missing URL into "null", so contains also works before anything
        // has loaded. 100 rounds of 200 give the 20 s.
        for (int i = 0; i < 100 && !String.valueOf(lastPageCall(account)).contains(text); i++) {
            AppStart.run(200);
        }
        // On a timeout the last URL is returned anyway, so the caller's assert shows what actually
        // arrived.
        return lastPageCall(account);
    }

    /**
     * A depth-first search that returns the first WebView in the tree, or null when the tree has
     * none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the digest gives a 64-character
            // string like the one put into passwordHash.
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order visits each file before its folder, so every folder is empty when
                // its turn comes. The result of each delete is ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
