/*
 * Keeps typefaces in a map keyed by id, filled by putFont. getFont falls back to a default font,
 * loaded from the app assets when the provider is built, whenever an id has no entry.
 */
package de.tordevo.rocket.model.data;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontProvider {

	private static FontProvider instance;
	private static Context context;
	private HashMap<String, Typeface> fontCache = new HashMap<>();
	
    private Typeface defaultFont;
    
    public FontProvider(Context c) {
    	context = c;
        defaultFont = Typeface.createFromAsset(c.getAssets(), "fonts/SpiegelSans-Regular.otf");
    }

    public static FontProvider getInstance(Context c) {
        if(instance == null)
            instance = new FontProvider(c);
        return instance;
    }

    public void putFont(String id, Typeface font) {
        fontCache.put(id, font);
    }

    public Typeface getFont(String id) {
    	Typeface font = fontCache.get(id);
        // Both unknown ids and ids stored with a null typeface get the default font.
        if(font == null)
            return defaultFont;
        return font;
    }
    
}
