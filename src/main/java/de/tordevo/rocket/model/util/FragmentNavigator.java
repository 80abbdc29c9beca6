/*
 * Drives navigation over one FragmentManager, using each fragment's class name as both its
 * transaction tag and its back-stack entry name, which is how showFragment finds an instance
 * already present. showFragment either adds the fragment with animations, pops back to its earlier
 * entry, or, when it is already on top, optionally broadcasts a reinflate request. handleBackPress
 * pops one entry and clears the recent issue store when leaving a reader or reaching home. Through
 * local broadcasts it tells the host when home must be shown.
 */
package de.tordevo.rocket.model.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.view.fragments.BaseFragment;
import de.tordevo.rocket.view.fragments.HomeCoverFragment;
import de.tordevo.rocket.view.fragments.ReaderFragment;

public class FragmentNavigator {

	public FragmentNavigator(Context context, FragmentManager fragmentManager) {
		super();
		this.context = context;
		this.fragmentManager = fragmentManager;
	}
	/**
	 * Used only to obtain the LocalBroadcastManager and the RecentIssueStore instances.
	 */
	Context context;
	FragmentManager fragmentManager;


	/**
	 * Zeige ein Fragment an.
	 *
	 * @param frameId Die ID der Ansicht (FrameLayout), in welcher das aktuell anzuzeigende
	 * Fragment gelegt wird.
	 * @param fragment Das Fragment, welches angezeigt soll.
	 * @param doReinflate Sendet ACTION_REINFLATE_FRAGMENT, wenn das Fragment bereits das aktuelle ist.
	 */
	public void showFragment(int frameId, Fragment fragment, boolean doReinflate) {
		// Because the lookup is by class name, a new instance of a class already present is never
		// added; it only triggers the back-stack handling below.
		Fragment existingFragment = fragmentManager.findFragmentByTag(fragment.getClass().getName());
		if (existingFragment == null)
		{
			AppLog.debug("FragmentAnimationManager: showFragment - TAG = " + fragment.getClass().getName());
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			
			// Soll der Effekt auch für das erste angezeigte Fragment gelten dann folgendes auskommentieren
			if (fragmentManager.getBackStackEntryCount() > 0)
			{
				// With entries already stacked, the new fragment slides in from the right and the
				// old one fades out.
				transaction.setCustomAnimations(R.anim.slide_in_from_right,
						R.animator.fade_out,
						R.animator.fade_in,
						R.anim.slide_out_to_right);
			}
			else
			{
				// For the first fragment the enter animation is 0, so it appears without
				// animation.
				transaction.setCustomAnimations(0,
						R.anim.slide_out_to_left,
						0,
						R.anim.slide_out_to_right);
			}
			transaction.replace(frameId, fragment, fragment.getClass().getName());
			transaction.addToBackStack(fragment.getClass().getName());
			// Allowing state loss lets the commit run after the activity state is saved, at the
			// cost that the transaction may not survive a restore.
			transaction.commitAllowingStateLoss();
		}
		else
		{
			// Prüfen ob es sich bei dem Fragment um das aktive (aktuelle) Fragment handelt. 
			//Alle Backstack-Einträge werden geprüft.
			//Der Backstack ist sortiert. Der aktuelle Fragment-Eintrag muss am Ende des Backstack Level liegen.
			int position = 0;
		// Keeps the last index whose entry name matches the class name case-insensitively; with no
		// match, position stays 0.
		for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) 
		   { 
			AppLog.debug("showFragment: compage '" + fragmentManager.getBackStackEntryAt(i).getClass().getName() + "' with '" + fragment.getClass().getName());
		if(fragmentManager.getBackStackEntryAt(i).getName() != null)
		   		if(fragmentManager.getBackStackEntryAt(i).getName().equalsIgnoreCase(fragment.getClass().getName()))
		   		{
		   			position = i;
		   		}
		   } 
			
		// Example: with 3 entries and a match at index 2 the fragment is already on top, so
		// nothing is popped.
		if(position == fragmentManager.getBackStackEntryCount()-1)
		{
			AppLog.debug("exit because new fragment ist current fragment");
			if (doReinflate)
			{
		        Intent intent = new Intent("ACTION_REINFLATE_FRAGMENT");
		        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		        
			}
		}
		else
		{
		// Pops once per entry above position: 4 entries with a match at index 1 pop twice, leaving
		// the match on top.
		for(int i = fragmentManager.getBackStackEntryCount()-1; i > position; i--)
		{
			try
			{
			// These pops are queued rather than run at once; an IllegalStateException is logged
			// and the loop carries on.
			fragmentManager.popBackStack();
			}
			catch(IllegalStateException ex)
			{
				AppLog.debugNote("FragmentAnimationManager IllegalStateException");
			}
		}
		}
		}
		}

	/**
	 * Returns true when back was handled here. Returns false, so the host takes its default
	 * action, only with at most one entry and either no fragment or the home cover in
	 * content_frame.
	 */
	public boolean handleBackPress() {
		AppLog.debug("onBackPressed getFragmentManager().getBackStackEntryCount(): " + fragmentManager.getBackStackEntryCount());
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
		// The fragment being left is marked for reset before any pop happens.
		if (currentFragment instanceof BaseFragment) {
			BaseFragment baseFragment = (BaseFragment) currentFragment;
			baseFragment.markPendingReset();
		}
		
		if (fragmentManager.getBackStackEntryCount() > 1) {
			if (currentFragment != null &&  currentFragment instanceof ReaderFragment) {
				// The immediate pop lets the lookup below already see the fragment that is now on
				// top.
				fragmentManager.popBackStackImmediate();
				RecentIssueStore.getInstance(context).clearRecent();
			} else {
				fragmentManager.popBackStackImmediate();
			}
			Fragment tmpFragment = fragmentManager
					.findFragmentById(R.id.content_frame);
			if (tmpFragment instanceof HomeCoverFragment) {
				AppLog.debug("closeFragment ACTION_POP_BACKSTACK_TO_HOME");
		        Intent intent = new Intent("ACTION_POP_BACKSTACK_TO_HOME");
                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				RecentIssueStore.getInstance(context).clearRecent();
			}

			return true;
		} else {
			if (currentFragment instanceof HomeCoverFragment || currentFragment == null) {
				// do nothing => Main App
				return false;
			} else {
				// With one or no entry and a fragment other than home showing, the host is asked
				// to show home instead of closing.
				android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_SHOW_HOME"));
				return true;
			}
		}
	}
}
