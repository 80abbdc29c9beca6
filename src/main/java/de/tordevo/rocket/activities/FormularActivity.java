/*
 * Hosts the user account screen. onCreate sets the form layout, overlays a page button on the
 * window's decor view just below the status bar, and places the account fragment in the content
 * frame. While the activity is resumed, a local broadcast receiver listens for login and logout
 * results and clears external caches. The Localytics session is resumed and paused in step with
 * the activity.
 */
package de.tordevo.rocket.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.ScreenMetrics;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.view.fragments.BaseFragment;
import de.tordevo.rocket.view.fragments.UserAccountFragment;
import de.tordevo.rocket.view.views.shared.SpiegelPageButton;

public class FormularActivity extends FragmentActivity implements BaseFragment.OnFragmentInteractionListener {

    /**
     * Created anew in each onResume and unregistered in onPause, so exactly one receiver is
     * registered while the activity is in the foreground.
     */
    private BroadcastReceiver authReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // The decor view is cast to FrameLayout so the button can be added on top of the whole
        // window content rather than inside the inflated layout.
        FrameLayout rootView = (FrameLayout) getWindow().getDecorView();
        AppLog.debug("FormularActivity onCreate");

        RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SpiegelPageButton pageButton = new SpiegelPageButton(getApplicationContext());
        pageButton.setLayoutParams(menuButtonParams);
        // Offsetting by the status bar height keeps the button from being drawn under the status
        // bar.
        pageButton.setY(ScreenMetrics.getInstance(getApplicationContext()).getStatusBarHeight());

        rootView.addView(pageButton);

        // commitAllowingStateLoss lets the transaction run even after state has been saved. The
        // cost is that the transaction is dropped if the activity is later restored from that
        // state.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, UserAccountFragment.newInstance()).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        authReceiver = new AuthReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOGIN_SUCCESS");
        intentFilter.addAction("ACTION_LOGOUT_SUCCESS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(authReceiver, intentFilter);
        LocalyticsManager.getInstance(getApplicationContext()).resumeSession(getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(authReceiver);
        LocalyticsManager.getInstance(getApplicationContext()).pauseSession(getApplicationContext(), this);
    }

    private class AuthReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_LOGIN_SUCCESS".equals(intent.getAction())) {
                // Login and logout are handled the same way: either one clears the external
                // caches.
                FileHelper.clearExternalCaches(context);

            } else if ("ACTION_LOGOUT_SUCCESS".equals(intent.getAction())) {
                FileHelper.clearExternalCaches(context);
            }
        }
    }
}
