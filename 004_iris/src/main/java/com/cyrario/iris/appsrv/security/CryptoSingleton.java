/*
 * Keeps one shared pair of DES/ECB/PKCS5Padding ciphers, one for sending and one for receiving,
 * made by initialize() and reached through instance().
 */
package com.cyrario.iris.appsrv.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class CryptoSingleton {

	private static CryptoSingleton instance_ = null;
	
	private Cipher sendCipher_;
	private Cipher receiveCipher_;

	public static void initialize() throws GeneralSecurityException {
		instance_ = new CryptoSingleton();
	}
	
	/**
	 * Gives null until initialize() has run; each initialize() call replaces the shared instance.
	 */
	public static CryptoSingleton instance() {
		return instance_;
	}
	
	/**
	 * The ciphers are created but not given a key here, so callers must init them before use.
	 */
	public CryptoSingleton() throws GeneralSecurityException {
		sendCipher_ = Cipher.getInstance("DES/ECB/PKCS5Padding");
		receiveCipher_ = Cipher.getInstance("DES/ECB/PKCS5Padding");
	}
	
	public Cipher getSendCipher() {
		return sendCipher_;
	}

	public Cipher getReceiveCipher() {
		return receiveCipher_;
	}

}
