/*
 * Routes log messages through one switch on a numeric level to android.util.Log, gated by a single
 * global flag. Every helper ends up in logAtLevel with level 0 (debug) or 2 (error), and the
 * untagged helpers all log under one fixed tag.
 */
package de.tordevo.rocket.model.util;

import android.util.Log;

public class AppLog 
{
	/**
	 * Shared mutable switch; setting it to false silences every method here, because all of them
	 * pass through logAtLevel.
	 */
	public static boolean enabled = true;
	/**
	 * Level 0 maps to Log.d, 1 to Log.i and 2 to Log.e; any other value falls through the switch
	 * and logs nothing.
	 */
	public static final void logAtLevel(int level, String tagStr, String textStr)
    {
		if (enabled)
		{
    	/* Determine which method to call from the android.util.Log
         * class.
         */
        switch (level)
        {
            case 0:
            {
                Log.d(tagStr, textStr);
                break;
            }
            
            case 1:
            {
                Log.i(tagStr, textStr);
                break;
            }
            
            case 2:
            {
                Log.e(tagStr, textStr);
                break;
            }
        }
		}
    }
    
	public static final void debugTagged(String tagStr, String textStr)
	{
        AppLog.logAtLevel(0, tagStr, textStr);
	}
	
	public static final void debugMessageTagged(String tagStr, String textStr)
	{
        AppLog.logAtLevel(0, tagStr, textStr);
	}
	
	public static final void debugNoteTagged(String tagStr, String textStr)
	{
        AppLog.logAtLevel(0, tagStr, textStr);
	}
	
	public static final void errorTagged(String tagStr, String textStr)
	{
        AppLog.logAtLevel(2, tagStr, textStr);
	}
 
	/**
	 * The three untagged variants behave identically and share one tag, so their output cannot be
	 * told apart by tag.
	 */
	public static final void debug(String msg) 
    {
        AppLog.logAtLevel(0, "SPIEGEL", msg);
	}
    public static final void debugMessage(String msg) 
    {
        AppLog.logAtLevel(0, "SPIEGEL", msg);
	}
	
	public static final void debugNote(String msg) {
            logAtLevel(0,"SPIEGEL", msg);
	}
}
