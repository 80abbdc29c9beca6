package de.tordevo.rocket.start;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.RocketApplication;
import de.tordevo.rocket.model.data.AppInfo;

/**
 * The app's start here: Robolectric is the host that an Android device would be. It creates the
 * application class named in the manifest and reports what it set up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName() + " " + RocketApplication.getVersionName()
                + " for market " + AppInfo.getInstance(app).getMarket());
    }
}
