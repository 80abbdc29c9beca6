/*
 * Keeps one account record in memory and mirrors it to the row with _id 1 of the user table,
 * reached through the content resolver. The constructor loads that row into a FileInfo, and writes
 * the still empty record back when no row is found, so the table holds the row from then on.
 * saveUser writes the in-memory record back by updating the row, or inserting it if the update
 * matched nothing. The has* methods test which pairs of stored fields are non-empty. getInstance
 * hands out one shared instance.
 */
package de.tordevo.rocket.model.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.database.provider.UserTable;

public class AccountStore {

    /**
     * Created on the first getInstance call; the constructor is also public, so other instances
     * can exist, each with its own in-memory copy.
     */
    private static AccountStore instance;
    private Context context;
    private ContentResolver resolver;
    private FileInfo user;
   
    /**
     * Together with userWhereArgs this pins every read and write to the single row whose _id is 1.
     */
    private static final String userWhereClause =
            UserTable.qualifyColumn("_id") + " = ?";
    private static final String[] userWhereArgs =
            {"1"};

    public AccountStore(Context c) {
    	// The application context is kept, so the long-lived instance holds no reference to the
    	// caller's activity.
    	context = c.getApplicationContext();
    	resolver = context.getContentResolver();
    	// After this step a row with _id 1 exists, filled either from storage or from an empty
    	// FileInfo.
    	if (!loadUser()) {
    		saveUser();
    	}
    }

	public synchronized static AccountStore getInstance(Context c) {
		if (instance == null) {
			instance = new AccountStore(c);
		}
		return instance;
	}					
    
	public FileInfo getUser() {
		return user;
	}
	
    /**
     * Maps the stored version number to a label: for example, version 2 gives "registered buyer",
     * while 0 or 7 give "unknown".
     */
    public String getCustomerTypeName() {
    	String type = "unknown";
    	if (user != null) {
    		switch (user.version) {
	    	case 1: type = "anonymous buyer";
	    		break;
	    	case 2: type = "registered buyer";
	    		break;
	    	case 3: type = "subscriber";
	    		break;
	    	default: type = "unknown";
    		}
    	}
    	return type;
    }
    
	/**
	 * Writes every field of the in-memory record, keyed by _id "1", so the insert branch creates
	 * the same row the where clause targets.
	 */
	public void saveUser() {
		ContentValues values = new ContentValues();
		values.put("_id", "1");
		values.put("customerType", user.version);
		values.put("sid", user.url);
		values.put("userId", user.filePath);
		values.put("userPassword", user.fileName);
		values.put("ghostId", user.type);
		values.put("ghostPassword", user.checksum);
		
		// update returns how many rows matched, so 0 means the row with _id 1 does not exist yet.
		int count = resolver.update(
    			UserTable.getContentUri(context),   // the user table content URI
    			values,
                userWhereClause,                // the column to search-against
                userWhereArgs                   // the search arguments
	            );                   

	    // If no row was updated, insert the user into the provider
		if (count == 0) {
		    resolver.insert(UserTable.getContentUri(context), values);
		}
	}

	private boolean loadUser() {
		// user is replaced before the query, so it is never null afterwards, even when the query
		// returns null or no rows.
		user = new FileInfo();
	    boolean isUserStored = false;
	    String[] projection = {
	    		"customerType", 
	    		"sid", 
	    		"userId", 
	    		"userPassword", 
	    		"ghostId", 
	    		"ghostPassword"
	    		};
	    Cursor cursor = resolver.query(
	                        UserTable.getContentUri(context),    // The content URI of the user table
	                        projection,                         // The columns to return for each row
	                        userWhereClause,                    // Selection criteria
	                        userWhereArgs,                      // Selection criteria
	                        null);                              // The sort order for the returned rows

	    // Only the first row is read; the cursor is closed on both branches where it is non-null.
	    if ((cursor != null) && (cursor.getCount() > 0)) {
	        cursor.moveToFirst();
		    FileInfo u = readUser(cursor);
	        cursor.close();
	    	isUserStored = true;
	    	user = u;
	    } else if (cursor != null) {
	        cursor.close();
	    }
	    return isUserStored;
	}

	/**
	 * getColumnIndex returns -1 for a column not in the cursor; that field then keeps its FileInfo
	 * default.
	 */
	private FileInfo readUser(Cursor cursor) {
		FileInfo u = new FileInfo();
		int customerTypeIndex = cursor.getColumnIndex("customerType");
		if (customerTypeIndex > -1) {
			u.version = cursor.getInt(customerTypeIndex);
		}
		int sidIndex = cursor.getColumnIndex("sid");
		if (sidIndex > -1) {
			u.url = cursor.getString(sidIndex);
		}
		int userIdIndex = cursor.getColumnIndex("userId");
		if (userIdIndex > -1) {
			u.filePath = cursor.getString(userIdIndex);
		}
		int userPasswordIndex = cursor.getColumnIndex("userPassword");
		if (userPasswordIndex > -1) {
			u.fileName = cursor.getString(userPasswordIndex);
		}
		int ghostIdIndex = cursor.getColumnIndex("ghostId");
		if (ghostIdIndex > -1) {
			u.type = cursor.getString(ghostIdIndex);
		}
		int ghostPasswordIndex = cursor.getColumnIndex("ghostPassword");
		if (ghostPasswordIndex > -1) {
			u.checksum = cursor.getString(ghostPasswordIndex);
		}
		return u;
	}

    public boolean hasUserId() {
    	// TextUtils.isEmpty treats null and "" alike, so either value counts as no user id.
    	return (!TextUtils.isEmpty(getUser().filePath));
    }
	
	public boolean hasLogin() {
		FileInfo login = getUser();
		boolean isAvailable = true;
		// True only when both filePath and fileName are non-empty.
		isAvailable = isAvailable && (!TextUtils.isEmpty(login.filePath));
		isAvailable = isAvailable && (!TextUtils.isEmpty(login.fileName));
		return isAvailable;
	}

	public boolean hasGhostLogin() {
		FileInfo login = getUser();
		boolean isAvailable = true;
		// The same check as hasLogin, applied to the type and checksum pair.
		isAvailable = isAvailable && (!TextUtils.isEmpty(login.type));
		isAvailable = isAvailable && (!TextUtils.isEmpty(login.checksum));
		return isAvailable;
	}

	public boolean hasAnyLogin() {
		return (hasLogin() || hasGhostLogin());
	}

}
