/*
 * Loads a private key and its certificate chain for one alias from a JKS key store file, using the
 * same password to open the store and to recover the key. The getters hand back the loaded
 * objects.
 */
package com.cyrario.iris.appsrv.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public class Identity {

	private PrivateKey privateKey_;
	private X509Certificate[] certificateChain_;

	public Identity(String keyStoreFile, String alias, char[] password) 
			throws GeneralSecurityException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream keyfile = new FileInputStream(keyStoreFile);
		keyStore.load(keyfile, password);
		keyfile.close();
		// getKey gives null when the alias is absent or is not a key entry, so that case becomes
		// an exception.
		privateKey_ = (PrivateKey) keyStore.getKey(alias, password);
		if (privateKey_ == null) {
			throw new GeneralSecurityException("Failed to retrieve private key.");
		}
		// Copy the chain into an X509Certificate array
		List<Certificate> certs = Arrays.asList(keyStore.getCertificateChain(alias));
		// The chain entries are copied into an X509Certificate array; an entry of any other
		// certificate type would make toArray throw ArrayStoreException.
		certificateChain_ = certs.toArray(new X509Certificate[0]);
		if (certificateChain_ == null) {
			throw new GeneralSecurityException("Failed to retrieve certificate chain.");
		}	
	}

	public PrivateKey getPrivateKey() {
		return privateKey_;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain_;
	}

}
