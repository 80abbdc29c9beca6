/*
 * Decides when to ask the user for a store rating, shows a five-star rating dialog, and stores the
 * outcome in a private preferences file. maybeShowDialog checks four things in order: a permanent
 * rated flag, a remind-later timestamp, a launch counter and the install age. Only if all four
 * pass does it call showDialog. The dialog registers a local broadcast receiver for three action
 * names. The cancel button and the store dialog's dismiss listener broadcast the dismiss action,
 * and the mail and store action names are passed to CustomDialog. The receiver writes the
 * resulting preference state and dismisses the dialog held in the shared dialog field, and it is
 * unregistered again when that dialog is dismissed.
 */
package de.tordevo.rocket.model.data;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.view.views.shared.dialog.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Manager for the rate dialog.
 */
public class AppRateManager {
	private static final String TAG = "AppRateManager";
	/**
	 * Created on the first getInstance call and reused afterwards, so the Context passed to later
	 * calls is ignored.
	 */
	private static AppRateManager instance;
	private SharedPreferences prefs;
	private Context appContext;
	/**
	 * Set by each RateDialog.show, so it refers to the most recently shown dialog; the receiver
	 * dismisses it through this field.
	 */
	private android.support.v7.app.AppCompatDialog dialog;


	private AppRateManager(Context context) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to an Activity that was passed in.
		appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences(appContext.getString(R.string.PREFERENCES_APPRATE), Context.MODE_PRIVATE);
	}


	public static AppRateManager getInstance(final Context context) {
		if (instance == null) {
			instance = new AppRateManager(context);
		}

		return instance;
	}


	/**
	 * Show the rating dialog, if the app was launched often enough and long enough installed.
	 */
	public void maybeShowDialog(Context context) {
		// don't show the dialog anymore, if the app has been rated already
		if (prefs.getBoolean(appContext.getString(R.string.pref_app_rate_rated), false)) {
			return;
		}

		// Used first for the remind-later comparison and later, shifted back by the day threshold,
		// for the install-age check.
		Calendar currentTime = Calendar.getInstance();

		// remember the 'remind later' option - do not show the dialog, before the set time
		long minimumTime = prefs.getLong(appContext.getString(R.string.pref_app_rate_later), -1L);
		// The default of -1 means no remind-later time was saved, so any current time passes this
		// check.
		if (currentTime.getTimeInMillis() < minimumTime) {
			return;
		}

		// count how many times the app was started
		int count = prefs.getInt(appContext.getString(R.string.pref_app_rate_usage), 0);
		// The counter only grows while it is below the threshold. With a threshold of 5, calls one
		// to five store 1 to 5 and return, and the sixth call reads 5 and moves on to the day
		// check. From then on the count is no longer written.
		if (count < appContext.getResources().getInteger(R.integer.pref_app_rate_usage)) {
			Editor edit = prefs.edit();
			edit.putInt(appContext.getString(R.string.pref_app_rate_usage), count + 1);
			edit.apply();
			return;
		}

		// count how many days the app is installed
		currentTime.add(Calendar.DATE, -appContext.getResources().getInteger(R.integer.pref_app_rate_days));
		long timeInstalled = getInstallTime();
		// When getInstallTime fails it returns -1, which is below any cutoff, so the day check
		// then passes.
		if (currentTime.getTimeInMillis() < timeInstalled) {
			return;
		}

		showDialog(context);
	}


	/**
	 * Show the rating dialog.
	 */
	public void showDialog(Context context) {
		// Each call builds a fresh RateDialog with its own receiver, star list and rating.
		new RateDialog().show(context);
	}


	/**
	 * Uses the last-modified time of the installed package file as the install time, or -1 when
	 * the package info can't be read.
	 */
	private long getInstallTime() {
		final PackageManager pm = appContext.getPackageManager();
		String appFile = null;
		try {
			appFile = pm.getApplicationInfo(appContext.getPackageName(), 0).sourceDir;
		} catch (NameNotFoundException ne) {
			AppLog.errorTagged(TAG, "Package not found - this error is not possible, because it's the current app");
		}
		if (appFile != null) {
			return new File(appFile).lastModified();
		}
		return -1;
	}


	/**
	 * Actions in the three buttons of the rate dialog.
	 */
	private class RateActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without an action are ignored before any preference edit is started.
			if (intent.getAction() == null) {
				return;
			}

			Editor edit = prefs.edit();
			String action = intent.getAction();
			if ("ACTION_APP_RATE_DISMISS".equals(action)) {
				// handle 'remind later'
				Calendar customTime = Calendar.getInstance();
				// The stored value is an absolute time, now plus the configured days, which
				// maybeShowDialog later compares against the current time.
				customTime.add(Calendar.DATE, appContext.getResources().getInteger(R.integer.pref_app_rate_later));
				edit.putLong(context.getString(R.string.pref_app_rate_later), customTime.getTimeInMillis());
				edit.apply();
				// The shared field stays null until a RateDialog has been shown.
				if (dialog != null) {
					dialog.dismiss();
				}
			} else {
				// handle opting not to be reminded of rating the app again
				edit.clear();
				// clear() on this editor wipes every key in the preferences file, including the
				// launch counter and the remind-later time, before the rated flag is written.
				// After apply only the rated flag remains, so maybeShowDialog returns at its first
				// check from then on.
				edit.putBoolean(context.getString(R.string.pref_app_rate_rated), true);
				edit.apply();
				if ("ACTION_APP_RATE_OPEN_MAIL".equals(action)) {
					// open default mail app for low ratings
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[]{context.getString(R.string.app_rate_email_address)});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_rate_email_subject));
					emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_rate_email_body));
					// The chooser gets FLAG_ACTIVITY_NEW_TASK because the receiver is registered
					// on the application context, and starting an activity from a non-Activity
					// context needs a new task.
					Intent chooser = Intent.createChooser(emailIntent,
							context.getString(R.string.app_rate_email_chooser));
					chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(chooser);
					// Only the mail path dismisses the rating dialog here; the store path does not
					// dismiss it.
					if (dialog != null) {
						dialog.dismiss();
					}
				}
				if ("ACTION_APP_RATE_OPEN_STORE".equals(action)) {
					// open app store for good ratings
					String source = AppInfo.getInstance(context).getMarket();
					String packageName = appContext.getPackageName();
					Intent storeIntent = new Intent(Intent.ACTION_VIEW);
					storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (source.equals("google")) {
						storeIntent.setData(Uri.parse("market://details?id=" + packageName));
					}
					if (source.equals("amazon")) {
						storeIntent.setData(Uri.parse("amzn://apps/android?p=" + packageName));
					}
					if (source.equals("samsung")) {
						storeIntent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
						storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					}
					// A missing store app is caught here, but the rated flag has already been
					// saved above.
					try {
						context.startActivity(storeIntent);
					} catch (ActivityNotFoundException e) {
						// no store app for this market on the device: nothing to open
					}
				}
			}
		}

	}


	/**
	 * Builds and wires one rating dialog. rating holds the chosen zero-based star index, with -1
	 * meaning no star has been tapped yet.
	 */
	private class RateDialog {
		private final String TAG = RateDialog.class.getSimpleName();

		// state
		private List<ImageView> starViews;
		private Drawable onIcon;
		private Drawable offIcon;
		private int rating;
		/**
		 * Kept so the dismiss listener can unregister the same receiver instance that show
		 * registered.
		 */
		private RateActionReceiver receiver;


		public RateDialog() {
			starViews = new ArrayList<>();
			rating = -1;
		}


		public void show(final Context context) {
			AppLog.debugTagged(TAG, "showDialog");
			// Assigns the outer shared field so the receiver can dismiss this dialog.
			dialog = new android.support.v7.app.AppCompatDialog(context, R.style.AppTheme_Dialog);
			dialog.setContentView(R.layout.app_rate_dialog);

			Window window = dialog.getWindow();

			// setup action receiver to handle actions within the dialog in a central place
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_APP_RATE_DISMISS");
			filter.addAction("ACTION_APP_RATE_OPEN_MAIL");
			filter.addAction("ACTION_APP_RATE_OPEN_STORE");
			receiver = new RateActionReceiver();
			// Registered with the LocalBroadcastManager of the application context, so it receives
			// only in-process broadcasts carrying one of the three actions.
			LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

			// star icons
			offIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_rate);
			// Both icons must be loaded before the setupStar calls below, which assign offIcon to
			// every star.
			onIcon = ContextCompat.getDrawable(appContext, R.drawable.ic_rate_active);

			// make only one set of buttons visible
			View buttonContainer;
			// A non-zero screen layout size selects the horizontal button container and zero
			// selects the vertical one; only the chosen container is made visible here.
			if (ScreenMetrics.getInstance(context).getScreenLayoutSize() != 0)
				buttonContainer = window.findViewById(R.id.buttons_horizontal);
			else
				buttonContainer = window.findViewById(R.id.buttons_vertical);
			if (buttonContainer != null) {
				buttonContainer.setVisibility(View.VISIBLE);
			}

			// initialize the 5 star buttons with a click listener
			setupStar(window, R.id.star_1);
			setupStar(window, R.id.star_2);
			setupStar(window, R.id.star_3);
			setupStar(window, R.id.star_4);
			setupStar(window, R.id.star_5);

			// headline
			TextView dialogHeadline = (TextView) window.findViewById(R.id.dialog_headline);
			if (dialogHeadline != null) {
				dialogHeadline.setText(R.string.app_rate_dialog_headline);
			}

			// description
			TextView dialogCopy = (TextView) window.findViewById(R.id.dialog_copy);
			if (dialogCopy != null) {
				dialogCopy.setText(R.string.app_rate_dialog_description);
			}

			// handle buttons
			Button btnPrimary = (Button) window.findViewById(R.id.dialog_btn_main);
			if (btnPrimary != null) {
				btnPrimary.setText(R.string.app_rate_button_primary);
				btnPrimary.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// rating is the zero-based star index. -1 means no star was tapped, so
						// only an informational dialog without an action is shown. 0 to 2 (one to
						// three stars) count as negative, and 3 or 4 as positive.
						if (rating == -1) {
							Bundle args = CustomDialog.createArgumentsCompact(
									context.getString(R.string.app_rate_no_rating_title),
									context.getString(R.string.app_rate_no_rating_message), false,
									context.getString(android.R.string.ok), null, null, null, null, false);
							CustomDialog.show(context, args);
						} else if (rating < 3) {
							// negative rating, open mail client
							Bundle args = CustomDialog.createArgumentsCompact(
									context.getString(R.string.app_rate_negative_rating_title),
									context.getString(R.string.app_rate_negative_rating_message), false,
									context.getString(android.R.string.ok), "ACTION_APP_RATE_OPEN_MAIL", null, null, null, false);
							CustomDialog.show(context, args);
						} else {
							// positive rating, open app store (market)
							String market = AppInfo.getInstance(context).getMarket();
							// The Google labels are the default and are replaced for the amazon
							// and samsung markets.
							String labelTitle = context.getString(R.string.app_rate_positive_rating_title_google);
							String labelButton = context.getString(R.string.app_rate_positive_rating_button_google);
							if (market.equals("amazon")) {
								labelTitle = context.getString(R.string.app_rate_positive_rating_title_amazon);
								labelButton = context.getString(R.string.app_rate_positive_rating_button_amazon);
							}
							if (market.equals("samsung")) {
								labelTitle = context.getString(R.string.app_rate_positive_rating_title_samsung);
								labelButton = context.getString(R.string.app_rate_positive_rating_button_samsung);
							}
							Bundle args = CustomDialog.createArguments(
									labelTitle,
									context.getString(R.string.app_rate_positive_rating_message), false,
									labelButton, null,
									context.getString(android.R.string.cancel), "ACTION_APP_RATE_OPEN_STORE", null, null, null, null, false);
							// Dismissing the store dialog, whichever way it closes, broadcasts the
							// dismiss action. That action stores a remind-later time and closes
							// the rating dialog.
							CustomDialog.showDialog(context, args, new OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									final Intent action = new Intent("ACTION_APP_RATE_DISMISS");
									LocalBroadcastManager.getInstance(context).sendBroadcast(action);
								}
							});
						}
					}
				});
			}

			// The second button and its separator are hidden, leaving only the primary and cancel
			// buttons.
			View line2 = window.findViewById(R.id.line_2);
			if (line2 != null)
				line2.setVisibility(View.GONE);
			Button btnSecond = (Button) window.findViewById(R.id.dialog_btn_second);
			if (btnSecond != null) {
				btnSecond.setVisibility(View.GONE);
			}

			Button btnCancel = (Button) window.findViewById(R.id.dialog_btn_cancel);
			if (btnCancel != null) {
				btnCancel.setText(R.string.app_rate_button_second);
				btnCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// user wishes to be reminded about rating the app later
						final Intent action = new Intent("ACTION_APP_RATE_DISMISS");
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(action);
					}
				});
			}

			// Unregistering here pairs with the registration in show; without it, each shown
			// dialog would leave a registered receiver behind.
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (receiver != null)
						LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
				}
			});
			// Back presses and outside touches don't close the dialog, so closing goes through the
			// dismiss calls in the receiver.
			dialog.setCancelable(false);
			dialog.show();
		}


		/**
		 * Stars missing from the layout are skipped, so starViews can hold fewer than five
		 * entries. A click parses the view's tag as an integer, and setRating checks that value
		 * against positions in starViews.
		 */
		private void setupStar(Window window, int id) {
			ImageView button = (ImageView) window.findViewById(id);
			if (button != null) {
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// user has chosen a number of stars
						setRating(Integer.parseInt(v.getTag().toString()));
					}
				});
				button.setImageDrawable(offIcon);
				starViews.add(button);
			}
		}


		/**
		 * Ignores a rating at or beyond the number of stars. Otherwise it lights every star up to
		 * and including the given index: rating 2 lights indices 0, 1 and 2 and turns 3 and 4 off.
		 */
		private void setRating(int rating) {
			if (starViews == null || starViews.size() <= 0 || starViews.size() <= rating) {
				return;
			}

			this.rating = rating;
			for (int index = 0; index < starViews.size(); index++) {
				starViews.get(index).setImageDrawable(index <= rating ? onIcon : offIcon);
			}
		}

	}
}
