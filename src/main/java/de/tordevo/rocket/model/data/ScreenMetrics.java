/*
 * Reads screen facts from the context's resources and the default display: pixel width, height and
 * smaller side, the system status bar height, and a size class of the screen layout. Each call
 * queries the system again, so the results follow rotation and configuration changes.
 */
package de.tordevo.rocket.model.data;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.tordevo.rocket.model.util.AppLog;

public class ScreenMetrics {
	
	private static ScreenMetrics instance;
	private static Context context;
	
	public ScreenMetrics(Context c) {
		context = c;
	}
	
	public static ScreenMetrics getInstance(Context c) {
		if (instance == null) {
			instance = new ScreenMetrics(c);
		}
		return instance;
	}
	
	
	public int getSmallSide() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Display.getSize fills the point with the display size in pixels; for example 1080 by
		// 1920 in portrait gives a small side of 1080, and the same in landscape.
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		width = Math.round(width);
		height = Math.round(height);
		int smallSide = Math.min(width, height);
		
		// Density is only logged and plays no part in the result.
		AppLog.debug("density: " + metrics.density);
		AppLog.debug("smallSide: " + smallSide);
		
		return smallSide;
	}

	public int getScreenHeight() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		height = Math.round(height);
		return height;
	}
	
	public int getScreenWidth() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		width = Math.round(width);
		return width;
	}

	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the system defines no such dimension, so the result then
		// stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	// 1 for large, 2 for extra large screens, 0 otherwise
	public int getScreenLayoutSize() {
		// screenLayout also packs other flags, so only the size bits are compared.
		int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int screenSize = 0;
	    switch (screenLayout) {
	    case Configuration.SCREENLAYOUT_SIZE_LARGE:
	        screenSize = 1;
	        break;
	    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	        screenSize = 2;
	    	break;
	    default:
	    	break;
	    }
		return screenSize;
	}
}
