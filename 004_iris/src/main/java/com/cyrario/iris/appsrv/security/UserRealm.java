/*
 * Provides one shared, file-backed user and password store whose passwords are kept as SHA-1
 * digests. The first instance() call opens the store. If the administrator entry is missing, it
 * adds that entry with the digest of the built-in default password. passwordDigest is synchronized
 * because its single MessageDigest is shared and keeps state between calls.
 */
package com.cyrario.iris.appsrv.security;

import com.cyrario.db.data.DuplicateIndexException;
import com.cyrario.db.data.NotFoundException;
import com.cyrario.db.iris.UserNameTooLongException;
import com.cyrario.db.iris.UserPswd;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserRealm {
	
	/**
	 * 20 bytes is the length of a SHA-1 digest.
	 */
	public static final int MSG_DGST_LEN = 20;

	public static final String ADMIN_NAME = "administrator";
	private static final String ADMIN_PSWD = "password";
	private static final String USERS_REALM_FILE_NAME = "realm/users.db";
	
	private static UserRealm instance_ = null;
	
	private UserPswd realm_;
	private MessageDigest messageDigest_;
	
	public static synchronized UserRealm instance() throws IOException, NoSuchAlgorithmException {
		if (instance_ == null) {
			instance_ = new UserRealm();
		}
		return instance_;
	}
	
	public synchronized byte[] passwordDigest(char[] password) {
		byte[] pswdBytes = new byte[password.length];
		for (int i = 0; i < password.length; ++i) {
			// Each char keeps only its low 8 bits, so 'é' (0xE9) stays 0xE9, while a char such as
			// 0x0141 becomes 0x41.
			pswdBytes[i] = (byte) password[i]; 
		}
		return messageDigest_.digest(pswdBytes);
	}
	
	public UserPswd getDatabase() {
		return realm_;
	}
	
	/*
	 * PRIVATE SECTION
	 */
	
	private UserRealm() throws IOException, NoSuchAlgorithmException {
		messageDigest_ = MessageDigest.getInstance("SHA-1");
		realm_ = new UserPswd(USERS_REALM_FILE_NAME);
		try {
			try {
				// The lookup only tests whether the entry exists; a NotFoundException leads to
				// creating the administrator entry.
				realm_.get(ADMIN_NAME);
			} catch (NotFoundException notFoundEx) {
				try {
					realm_.add(ADMIN_NAME, passwordDigest(ADMIN_PSWD.toCharArray()));
				} catch (DuplicateIndexException irEx) {
					// Should never happen
				}
			}
		} catch (UserNameTooLongException nameEx) {
			// Should never happen
		}
	}
	
}
