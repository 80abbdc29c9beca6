package de.tordevo.rocket.model.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import de.tordevo.rocket.R;

import java.util.Set;

/**
 * Methods for shared preferences.
 * 
 */
public class PreferenceHelper {

	/**
	 * Read boolean value from preferences by ID.
	 * 
	 * @param context
	 * @param id
	 * @param value
	 *            Default value
	 * @return Value from preferences
	 */
	public static boolean getBasicsBoolean(Context context, int id, boolean value) {

		// Every Basics accessor opens the private file named by the PREFERENCES_BASICS string
		// resource (mode 0 is Context.MODE_PRIVATE). Changing that resource text points all Basics
		// reads and writes at a new, empty file.
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		
		// The key is the text of string resource id, not the int itself, so stored values stay
		// reachable only while that text is unchanged. A missing key returns the passed default; a
		// key holding another type throws ClassCastException.
		return sharedPreferences.getBoolean(context.getString(id), value);
	}

	/**
	 * Put boolean values to shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Value to store
	 */
	public static void putBasicsBoolean(Context context, int id, boolean value) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean(context.getString(id), value);
		// commit() writes synchronously on the calling thread before returning; its success flag
		// is dropped here.
		edit.commit();
	}

	/**
	 * Read possibly int values from shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Default value
	 */
	public static int getBasicsInt(Context context, int id, int value) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		// Returns value when the key is absent; a key stored as a non-int throws
		// ClassCastException.
		return sharedPreferences.getInt(context.getString(id), value);
	}

	/**
	 * Put int values to shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Value to store
	 */
	public static void putBasicsInt(Context context, int id, int value) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putInt(context.getString(id), value);
		edit.commit();
	}

	/**
	 * Read possibly String from shared preferences by ID.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Default value
	 * @return Value from preferences
	 */
	public static String getBasicsString(Context context, int id, String value) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		
		// Yields null when the key is absent and null was passed as the default.
		return sharedPreferences.getString(context.getString(id), value);
	}

	/**
	 * Read String from default shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            String resource ID used as key.
	 * @param value
	 *            Default value
	 */
	public static String getDefaultString(Context context, int id, String value) {

		// The default preferences are a separate file from the Basics file, so a key written by
		// putBasics* is not seen by getDefault* and vice versa.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(context.getString(id), value);
	}

	/**
	 * Put boolean values to default shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Value to store
	 */
	public static void putDefaultBoolean(Context context, int id, boolean value) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean(context.getString(id), value);
		edit.commit();
	}

	/**
	 * Read possibly boolean values from default shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Default value
	 */
	public static boolean getDefaultBoolean(Context context, int id, boolean value) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(id), value);
	}

	/**
	 * Put String to default shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Value to store
	 */
	public static void putDefaultString(Context context, int id, String value) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = sharedPreferences.edit();
		// Passing null for value removes the key instead of storing it.
		edit.putString(context.getString(id), value);
		edit.commit();
	}

	/**
	 * Put String to basics shared preferences.
	 * 
	 * @param context
	 * @param id
	 *            Key value
	 * @param value
	 *            Value to store
	 */
	public static void putBasicsString(Context context, int id, String value) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		// A null value removes the key, so a later getBasicsString returns its default.
		edit.putString(context.getString(id), value);
		edit.commit();
	}

	public static void putBasicsStringSet(Context context, int id, Set<String> value) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		// Stores the set under the resource-text key in the Basics file; a null set removes the
		// key.
		edit.putStringSet(context.getString(id), value);
		edit.commit();
	}

	public static void removeBasics (Context context, int id) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(
				R.string.PREFERENCES_BASICS), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		// After removal, every getBasics* call for this id returns its passed default.
		edit.remove(context.getString(id));
		edit.commit();
	}

}
