/*
 * Application subclass that lets the base startup run and then loads two font assets. It registers
 * those fonts with the shared FontProvider under keys read from string resources, reusing the bold
 * face for headlines, buttons and menu labels. It also gives the base class a fixed distribution
 * channel and turns tracking off.
 */
package de.tordevo.ereader;

import android.graphics.Typeface;

import de.tordevo.rocket.R;
import de.tordevo.rocket.RocketApplication;
import de.tordevo.rocket.model.data.FontProvider;

public class DerSpiegelApp extends RocketApplication {

    @Override
    public void onCreate() {
        // The base onCreate runs first and calls the overridden hooks below, so it sees this
        // class's channel and tracking values before any font is registered.
        super.onCreate();

        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/SpiegelSans-Regular.otf");
        final Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/SpiegelSans-Bold.otf");
        final FontProvider fontProvider = FontProvider.getInstance(getApplicationContext());
        fontProvider.putFont(getString(R.string.font_dialog_headline), boldFont);
        fontProvider.putFont(getString(R.string.font_dialog_copy), regularFont);
        fontProvider.putFont(getString(R.string.font_dialog_button), boldFont);
        fontProvider.putFont(getString(R.string.font_button_main), boldFont);
        fontProvider.putFont(getString(R.string.font_archive_issue_title), regularFont);
        fontProvider.putFont(getString(R.string.font_home_menu_label), boldFont);
        fontProvider.putFont(getString(R.string.font_drawer_menu_label), boldFont);
    }

    @Override
    public String getDistributionChannel() {
        return "google";
    }

    @Override
    public boolean isTrackingEnabled() {
        return false;
    }


}
