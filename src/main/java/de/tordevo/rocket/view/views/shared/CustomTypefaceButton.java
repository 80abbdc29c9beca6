/*
 * Each of the three constructors, whether called from code or by XML inflation, sets the typeface
 * right after the Button is built.
 */
package de.tordevo.rocket.view.views.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.FontProvider;

/**
 * Button drawn with the main button typeface from the FontProvider (key font_button_main).
 */
public class CustomTypefaceButton extends Button {

    public CustomTypefaceButton(Context context) {
        super(context);
        applyTypeface(context);
    }

    public CustomTypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public CustomTypefaceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        // The FontProvider singleton gets the application context, while the font name comes from
        // the string resource font_button_main.
        setTypeface(FontProvider.getInstance(context.getApplicationContext()).getFont(context.getString(R.string.font_button_main)));
    }
}
