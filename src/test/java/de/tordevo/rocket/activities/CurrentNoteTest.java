/*
 * Checks that a start on Wi-Fi shows no note dialog while the server's config has no note, and
 * that loading the current note again, after the server's config gains one, opens a CustomDialog
 * with the note's text, link label and web-link action. The server runs twice: once with its
 * default data, only for the start, and once from the copy made by noteData, whose config.json has
 * the note written in. The network shadow is set to a connected Wi-Fi link before anything starts.
 * StartDialogsTest.dialogs supplies the list of shown headlines.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.views.shared.dialog.CustomDialog;
import de.tordevo.standin.server.PublisherServer;

/** The current note, loaded on Wi-Fi at the start. */
@RunWith(RobolectricTestRunner.class)
public class CurrentNoteTest {

    @Test
    public void noNoteShowsNoDialogAndANoteShowsItsDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi link as the active network; this must be in place before
        // startHome so the start already sees Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PublisherServer server = AccountRig.server("current-note-state");
        MainActivity home;
        try {
            home = AccountRig.startHome();
        } finally {
            // The first server is stopped as soon as the start returns, so the second server below
            // can be started.
            server.stop();
        }
        // The server's "no note" carries its tracking permission.
        assertTrue(PreferenceHelper.getBasicsBoolean(context, R.string.pref_basic_allow_tracking_by_server, false));
        assertFalse(StartDialogsTest.dialogs(home).contains("Hinweis"));

        // Restarts the server over noteData's copy, so the next note request gets a config that
        // holds a note.
        server = PublisherServer.start(noteData(), new File("target/current-note-state"));
        try {
            Backend.loadCurrentNote(context);
            AppStart.run(1000);
            CustomDialog note = null;
            // Scans every fragment; if several dialogs carry the headline the last one wins, and
            // note stays null if none does.
            for (Fragment fragment : home.getFragmentManager().getFragments()) {
                if (fragment instanceof CustomDialog && "Hinweis".equals(fragment.getArguments().getString("ARG_HEADLINE"))) {
                    note = (CustomDialog) fragment;
                }
            }
            assertEquals("Die Ausgabe erscheint einen Tag später.", note.getArguments().getString("ARG_COPY"));
            assertEquals("Mehr erfahren", note.getArguments().getString("ARG_BTN_MAIN"));
            assertEquals("ACTION_OPEN_EXTERNAL_WEBLINK", note.getArguments().getString("ARG_MAIN_ACTION"));
            // The href written by noteData comes back unchanged as the action's extra value.
            assertEquals("http://127.0.0.1:" + PublisherServer.PORT + "/web/home", note.getArguments().getString("ARG_EXTRA_VALUE"));
        } finally {
            server.stop();
        }
    }

    /** A copy of the stand-in's data whose config has a note. */
    private static File noteData() throws Exception {
        Path source = new File("stubs/server/data").toPath();
        Path target = new File("target/current-note-data").toPath();
        // Files.copy without options fails when a file already exists, so a copy left from an
        // earlier run is removed first.
        AccountRig.delete(target);
        try (Stream<Path> walk = Files.walk(source)) {
            // Files.walk lists a directory before its contents and starts with source itself,
            // whose relative path is empty and so copies to target; each directory therefore
            // exists before the files inside it are copied.
            for (Path path : (Iterable<Path>) walk::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
        Path config = target.resolve("config.json");
        String note = "{\"id\":\"n1\",\"titel\":\"Hinweis\",\"text\":\"Die Ausgabe erscheint einen Tag später.\","
                + "\"link\":\"Mehr erfahren\",\"href\":\"http://127.0.0.1:" + PublisherServer.PORT + "/web/home\"}";
        // Plain text replacement: it only takes effect when config.json contains exactly "note":
        // null with one space, otherwise the file is written back unchanged and no note appears.
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replace("\"note\": null", "\"note\": " + note).getBytes(StandardCharsets.UTF_8));
        return target.toFile();
    }
}
