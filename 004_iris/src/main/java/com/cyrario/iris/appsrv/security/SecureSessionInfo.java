package com.cyrario.iris.appsrv.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Thread safety is guaranteed by accessing all the elements 
 * under the lock of the channel it is attached to.
 */
public class SecureSessionInfo {
	
	// Message digest used for checking messages
	public MessageDigest md;
	
	// Cipher used for encoding replies back
	public Cipher sendCipher = null;
	
	// Cipher prepared for encoding upcoming replies
	public Cipher nextSendCipher;

	// Cipher used for decoding received messages
	public Cipher receiveCipher;
	
	// Encryption seed for receive cipher
	public byte[] seedReceive;

	// Encryption seed for send cipher
	public byte[] seedSend;

	public SecureSessionInfo(SecretKey key) throws GeneralSecurityException {
		setKey(key);
	}
	
	public void setKey(SecretKey key) throws GeneralSecurityException {
		if (key != null) {
			md = MessageDigest.getInstance("MD5");
			// Prepare decoding cipher and we are all set
			receiveCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			receiveCipher.init(Cipher.DECRYPT_MODE, key);
			// Prepare upcoming encoding cipher
			nextSendCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			nextSendCipher.init(Cipher.ENCRYPT_MODE, key);
			// Prepare receive and send seeds
			seedReceive = md.digest(key.getEncoded());
			int seedLen = seedReceive.length;
			// Bare in mind that seedSend and seedReceive should represent 
			// key material for each direction of packets in opposite order,
			// but that shouldn't really matter if key is indeed a secret.
			seedSend = new byte[seedLen];
			System.arraycopy(seedReceive, 0, seedSend, 0, seedLen);
		} else {
			receiveCipher = null;
			nextSendCipher = null;
			seedReceive = null;
		}
	}

}
