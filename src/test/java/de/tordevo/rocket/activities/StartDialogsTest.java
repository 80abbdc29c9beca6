/*
 * Checks that a first start shows the tracking-info dialog and the update notice and records both
 * as seen, and that a second MainActivity, built after the first is destroyed, shows no
 * CustomDialog at all. The update notice must name the saved account's address, set on
 * AccountStore before the start. dialogs and copyOf read CustomDialog fragments by their
 * ARG_HEADLINE argument; CurrentNoteTest uses dialogs too.
 */
package de.tordevo.rocket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.start.AppStart;
import de.tordevo.rocket.view.views.shared.dialog.CustomDialog;
import de.tordevo.standin.server.PublisherServer;

/** The one-time tracking-info dialog and update notice at the start. */
@RunWith(RobolectricTestRunner.class)
public class StartDialogsTest {

    @Test
    public void trackingInfoAndUpdateNoticeShowOnceEach() throws Exception {
        PublisherServer server = AccountRig.server("start-dialogs-state");
        try {
            Context context = RuntimeEnvironment.getApplication();
            AccountStore.getInstance(context).getUser().filePath = "leser@example.org";
            AccountStore.getInstance(context).saveUser();
            // Turns the update notice on; the start must switch this flag off again after showing
            // it.
            PreferenceHelper.putBasicsBoolean(context, R.string.pref_basic_show_update_300, true);

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    AppStart.launcherIntent()).setup();
            AppStart.run(500);
            List<String> shown = dialogs(controller.get());
            assertTrue(shown.contains(context.getString(R.string.dialog_tracking_info_headline)));
            assertTrue(shown.contains(context.getString(R.string.dialog_update_headline)));
            assertTrue(PreferenceHelper.getBasicsBoolean(context, R.string.pref_basic_has_seen_tracking_info, false));
            assertFalse(PreferenceHelper.getBasicsBoolean(context, R.string.pref_basic_show_update_300, true));
            assertTrue(copyOf(controller.get(), context.getString(R.string.dialog_update_headline)).contains("leser@example.org"));

            // Full teardown of the first activity before the second is built, so the second start
            // sees only the stored flags and none of the first activity's fragments.
            controller.pause().stop().destroy();
            MainActivity second = Robolectric.buildActivity(MainActivity.class,
                    AppStart.launcherIntent()).setup().get();
            AppStart.run(500);
            // Comparing with an empty list makes a failure print any headlines that remain.
            assertEquals(new ArrayList<String>(), dialogs(second));
        } finally {
            server.stop();
        }
    }

    /**
     * Collects the headline of every CustomDialog in the activity's fragment manager, in that
     * order and with duplicates; other fragments are skipped.
     */
    static List<String> dialogs(Activity activity) {
        List<String> headlines = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialog) {
                headlines.add(fragment.getArguments().getString("ARG_HEADLINE"));
            }
        }
        return headlines;
    }

    /**
     * Returns the ARG_COPY text of the first CustomDialog whose headline equals the given one, or
     * null when none matches.
     */
    static String copyOf(Activity activity, String headline) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialog && headline.equals(fragment.getArguments().getString("ARG_HEADLINE"))) {
                return fragment.getArguments().getString("ARG_COPY");
            }
        }
        return null;
    }
}
