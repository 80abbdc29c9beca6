/*
 * Plain holder of the account row, with public fields whose names do not match their content; the
 * field comments give each column, and the class has no behaviour.
 */
package de.tordevo.rocket.model.data2;

/**
 * The user account, the single row of the user table (AccountStore).
 */
public class FileInfo {

	/** customerType: 1 anonymous buyer, 2 registered buyer, 3 subscriber, 0 unknown. */
	public int version;
	/** sid: the session id from the login reply. */
	public String url;
	/** userId: the login email. */
	public String filePath;
	/** userPassword. */
	public String fileName;
	/** ghostId: the id of the anonymous buyer. */
	public String type;
	/** ghostPassword. */
	public String checksum;

	public FileInfo() {
	}
}
