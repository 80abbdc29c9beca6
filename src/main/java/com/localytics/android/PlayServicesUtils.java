/*
 * Checks once, when the class loads, whether optional Google Play services and Firebase classes
 * are present, and exposes each result through a getter. Scheduling and cancelling background
 * tasks through GcmNetworkManager go ahead only when three checks pass. First, the GCM classes are
 * on the classpath and Play services report success on the device. Second, the given service class
 * is found in the manifest. Third, the places background service is enabled in the Localytics
 * configuration. If any check fails, scheduling logs an error and cancelling does nothing.
 */
package com.localytics.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;

class PlayServicesUtils
{
	/**
	 * Each flag is set once in the static initializer and never changes afterward, so callers can
	 * check it cheaply without loading the probed classes themselves.
	 */
	private static final boolean GCM_IN_CLASSPATH;
	private static final boolean FCM_IN_CLASSPATH;
	private static final boolean LOCATION_IN_CLASSPATH;
	private static final boolean ADVERTISING_IN_CLASSPATH;

	static
	{
		boolean tmp = false;
		// Throwable is caught rather than only ClassNotFoundException, so a linkage error from a
		// partly present library also leaves the flag false.
		try
		{
			Class.forName("com.google.android.gms.gcm.GcmNetworkManager");
			tmp = true;
		}
		catch (final Throwable e)
		{
			// No GCM Network support
		}
		GCM_IN_CLASSPATH = tmp;

		// The shared temporary is reset before each probe, so a failed lookup never inherits the
		// previous probe's true value.
		tmp = false;
		try
		{
			Class.forName("com.google.firebase.iid.FirebaseInstanceId");
			tmp = true;
		}
		catch (final Throwable e)
		{
			// No FCM support
		}

		FCM_IN_CLASSPATH = tmp;

		tmp = false;
		try
		{
			Class.forName("com.google.android.gms.location.LocationServices");
			tmp = true;
		}
		catch (final Throwable e)
		{
			// No Location support
		}
		LOCATION_IN_CLASSPATH = tmp;

		tmp = false;
		try
		{
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			tmp = true;
		}
		catch (final Throwable e)
		{
			// No Advertising ID support
		}
		ADVERTISING_IN_CLASSPATH = tmp;
	}

	static boolean isLocationAvailable()
	{
		return LOCATION_IN_CLASSPATH;
	}

	static boolean isGCMAvailable()
	{
		return GCM_IN_CLASSPATH;
	}

	static boolean isFCMAvailable()
	{
		return FCM_IN_CLASSPATH;
	}

	static boolean isAdvertisingAvailable()
	{
		return ADVERTISING_IN_CLASSPATH;
	}

	static void scheduleBackgroundTask(final Context context, final Class<? extends GcmTaskService> serviceClass, final String taskTag,
			int requiredNetwork,
									   final Bundle extras)
	{
		// Computed once up front so the else branch can reuse it when choosing the error reason.
		final boolean canUseGCM = canUseGCMNetworkManager(context);
		final boolean enabledForPlacesBackgroundService = LocalyticsConfiguration.getInstance().isPlacesBackgroundServiceEnabled();

		if (canUseGCM && isServiceInManifest(context, serviceClass) && enabledForPlacesBackgroundService)
		{
			// The execution window of 0 to 30 lets the scheduler run the task at any point within
			// the next 30 seconds. setUpdateCurrent(true) replaces a pending task with the same
			// tag instead of queueing a second one.
			final OneoffTask backgroundTask = new OneoffTask.Builder().setService(serviceClass)
																	  .setExecutionWindow(0, 30)
																	  .setTag(taskTag)
																	  .setUpdateCurrent(true)
																	  .setRequiredNetwork(requiredNetwork)
																	  .setRequiresCharging(false)
																	  .setExtras(extras)
																	  .build();
			GcmNetworkManager.getInstance(context).schedule(backgroundTask);
		}
		else
		{
			// The reason follows the failed check. If GCM is unusable, the GCM message is chosen.
			// If GCM is usable but the setting is off, the configuration message is chosen. If
			// both pass, the manifest check must have failed. For example, canUseGCM true and
			// enabled false yields "BackgroundService not enabled in localytics.xml".
			final String reason = canUseGCM ? enabledForPlacesBackgroundService ? "Service not found in manifest"
					: "BackgroundService not enabled in localytics.xml" : "GCM not imported or unavailable on this device.";
			final String message = String.format("Unable to schedule task %s. Task failed due to %s", taskTag, reason);
			Localytics.Log.e(message);
		}
	}

	/**
	 * Applies the same three checks as scheduling, but if any fails it returns without logging
	 * anything.
	 */
	static void cancelBackgroundTask(final Context context, String taskTag, final Class<? extends GcmTaskService> serviceClass)
	{
		final boolean enabledForPlacesBackgroundService = LocalyticsConfiguration.getInstance().isPlacesBackgroundServiceEnabled();

		if (canUseGCMNetworkManager(context) && isServiceInManifest(context, serviceClass) && enabledForPlacesBackgroundService)
		{
			GcmNetworkManager.getInstance(context).cancelTask(taskTag, serviceClass);
		}
	}

	private static boolean canUseGCMNetworkManager(final Context context)
	{
		// The classpath flag is tested first, so the Play services availability call is skipped
		// when the GCM classes were not found.
		return GCM_IN_CLASSPATH && isPlayServicesAvailableOnDevice(context);
	}

	private static boolean isPlayServicesAvailableOnDevice(Context context)
	{
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	private static boolean isServiceInManifest(final Context context, final Class serviceClass)
	{
		// The canonical name is checked with two ManifestUtil lookups, and either one passing is
		// enough.
		final String className = serviceClass.getCanonicalName();
		return ManifestUtil.isServiceInManifest(context, className) || ManifestUtil.isServiceSubclassedInManifest(context, className);

	}
}
