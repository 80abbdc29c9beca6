/*
 * Starts a PublisherServer on the stubs data with its own state directory, points the app's
 * base-URL preference at it, and records the local broadcasts whose actions the constructor names.
 * runUntil then pumps AppStart.run in 100 ms steps, for up to 30 seconds, until a recorded
 * broadcast matches; it removes that broadcast and returns it. Callers stop the server themselves,
 * as every test does in finally.
 */
package de.tordevo.rocket.model.services;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.standin.server.PublisherServer;

/**
 * Plumbing of the download tests: the stand-in server as the app's base URL (what BaseUrlRequest
 * stores at start), the download broadcasts the app sends, and the host running until one arrives.
 */
public class DownloadHost {

    public final Context context = RuntimeEnvironment.getApplication();
    public final PublisherServer server;
    /**
     * Copy-on-write because the receiver adds entries while runUntil iterates and removes them; a
     * plain list would throw ConcurrentModificationException on removal inside the for-each.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    public DownloadHost(String stateDir, String... actions) throws IOException {
        // Each test passes its own state directory under target, so what one server run writes is
        // not seen by another.
        server = PublisherServer.start(new File("stubs/server/data"), new File("target/" + stateDir));
        PreferenceHelper.putBasicsString(context, R.string.pref_basic_base_url, "http://127.0.0.1:" + PublisherServer.PORT + "/api");
        IntentFilter filter = new IntentFilter();
        // With no actions the filter matches no broadcast, so only the server and base URL are set
        // up, as the video test uses it.
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the host until the first of the actions not yet taken arrives, and takes it. */
    public Intent runUntil(String... actions) throws Exception {
        // The check runs before each pump, so a broadcast already recorded is returned without
        // waiting.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; AppStart.run(100)) {
            for (Intent intent : broadcasts) {
                for (String action : actions) {
                    // The order of arrival wins over the order of the arguments: if FAILED was
                    // recorded before COMPLETE, FAILED is returned even when COMPLETE is listed
                    // first.
                    if (action.equals(intent.getAction())) {
                        // Taking the intent out means a later runUntil for the same action waits
                        // for a new broadcast, as the md5 test does after the TOC is loaded again.
                        broadcasts.remove(intent);
                        return intent;
                    }
                }
            }
        }
        fail("no broadcast of " + String.join(", ", actions));
        return null;
    }
}
