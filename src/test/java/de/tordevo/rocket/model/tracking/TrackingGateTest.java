/*
 * With no server permission stored, neither trackSettingsChanged nor trackTrackingOptIn may record
 * an event, so the server's gate applies even to the opt-in that TrackingTest expects to go out
 * when the user switches tracking off.
 */
package de.tordevo.rocket.model.tracking;

import static org.junit.Assert.assertNull;

import android.content.Context;

import com.localytics.android.LocalyticsRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingGateTest {

    @Test
    public void withoutTheServersPermissionNoEventGoesOutNotEvenTheOptIn() {
        Context context = RuntimeEnvironment.getApplication();
        LocalyticsManager.getInstance(context).trackSettingsChanged();
        LocalyticsManager.getInstance(context).trackTrackingOptIn();
        assertNull(LocalyticsRecord.lastEvent(LocalyticsManager.EVENT_SETTINGS_CHANGE));
        assertNull(LocalyticsRecord.lastEvent(LocalyticsManager.EVENT_TRACKING_OPT_IN));
    }
}
