/*
 * Application base class that stores itself in a static field when created. It then creates the
 * default notification channel and migrates preferences. After that it sets the version
 * parameters, the market and Localytics, in that order. Subclasses steer this startup only through
 * the two overridable hooks, which return an empty channel and disabled tracking by default.
 */
package de.tordevo.rocket;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.PrefsMigrator;
import de.tordevo.rocket.push.NotificationChannels;

public class RocketApplication extends android.support.multidex.MultiDexApplication {

    /**
     * Null until onCreate runs, so getVersionName must not be called before the application is
     * created.
     */
    private static ContextWrapper instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        NotificationChannels.createDefaultChannel(this);

        PrefsMigrator.getInstance(this).migrate();
        AppInfo.getInstance(this).initVersionParameters(isTrackingEnabled());
        AppInfo.getInstance(this).setMarket(getDistributionChannel());
        LocalyticsManager.getInstance(this).initLocalytics();
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is returned as text in place of a version name, so callers always
            // receive a string.
            return "Unable to determine version: " + e.getMessage();
        }
    }

    public String getDistributionChannel() {
        return "";
    }

    public boolean isTrackingEnabled() {
      return false;
    }
}
