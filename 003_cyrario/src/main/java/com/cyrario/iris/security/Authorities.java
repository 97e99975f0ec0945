package com.cyrario.iris.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

// The Trusted Authorities object stores public keys of trusted CA certificates.
// These keys are used to verify certificate chains.
// Trusted certificates can be defined in two ways. A user can specify them
// using system properties. If these properties are not supplied, a default
// certificate file is used, which is packaged in the jar.

public class Authorities {
    
    // Name of the certificate keystore file within the jar
    private static String JAR_TRUST_KEYSTORE = 
	"com/cyrario/iris/security/cacerts";
    
    // Name of the system property that contains path name to user-specified
    // trusted certificates keystore.
    private static String KEYSTORE_PROPERTY = "cacerts.file";
    
    // Name of the system property that contains the password of the user-
    // specified trusted certificates keystore.
    private static String KEYPASS_PROPERTY = "cacerts.password";
    
    // Password of the keystore file within the jar
    private static char[] KEYPASS_PASSWORD = "password".toCharArray();
    
    // Prefix of the common name component in a distinguished name of 
    // a certificate.
    private static String CN_PREFIX = "CN=";
    
    /**
     * Public keys of the certificate entries that were valid when this object was built. The set
     * never changes afterwards.
     */
    private PublicKey[] caPublicKeys_;
    private InputStream keystoreInputStream_;
    private char[] password_;    
    
    
    // The constructor extracts public keys of currently valid trusted
    // certificates from the corresponding keystore.  The source of the keystore
    // is determined by checking Java system properties cacerts.file and 
    // cacerts.password; or by using the default keystore stored within the 
    // jar.

    public Authorities() throws GeneralSecurityException, IOException {
    
	Date now = new Date();
	KeyStore keystore = KeyStore.getInstance("JKS");
	// This must run before load, because it sets the stream and password that load reads.
	configKeystore();
	keystore.load(keystoreInputStream_, password_);

	Vector publicKeys = new Vector();

	// Expired or not yet valid certificates are skipped

	for(Enumeration en = keystore.aliases(); en.hasMoreElements();) {
	    String alias = (String) en.nextElement();

	    // Key entries are skipped, so only certificate entries contribute trusted keys.
	    if (!keystore.isCertificateEntry(alias)) {
		continue;
	    }

	    X509Certificate cert = 
		(X509Certificate)keystore.getCertificate(alias);
	    try {
		// Validity is checked once, at construction time. A certificate that expires later stays
		// trusted until a new instance is built.
		cert.checkValidity(now);
	    } catch(GeneralSecurityException ex) {
		continue;
	    }
	    
	    publicKeys.add(cert.getPublicKey());
	}

	caPublicKeys_ = (PublicKey[])publicKeys.toArray(new PublicKey[0]);
    }
    
    
    /**
     * The chain runs from the leaf at index 0 to the certificate signed by a trusted key at the
     * end. The leaf's common name must equal hostName. An empty chain throws
     * ArrayIndexOutOfBoundsException.
     */
    public void verify(String hostName, X509Certificate[] certChain) 
	throws GeneralSecurityException {

	Date now = new Date();

	X509Certificate lastCert = certChain[certChain.length-1];

	//The certificate has to be signed by one of the trusted keys
	int n = 0;
	while(n < caPublicKeys_.length) {
	    try {
		lastCert.verify(caPublicKeys_[n]);
		break;
	    } catch(GeneralSecurityException ex) {
		n++;
	    }
	}
	// n reaches the array length only when no key verified the last certificate, which includes
	// the case where no keys were loaded.
	if (n == caPublicKeys_.length) {
	    throw new 
		GeneralSecurityException("Certificate not signed by " + 
					 "a trusted CA");
	}
	lastCert.checkValidity(now);

	// The issuer of each cert has to equal to the subject of the 
	// next cert
	
	Principal issuer = lastCert.getSubjectDN();
	PublicKey issuerKey = lastCert.getPublicKey();
	X509Certificate issuerCert = lastCert;

	for(int m=certChain.length-2; m>=0; m--) {
	    X509Certificate cert = certChain[m];
	    cert.checkValidity(now);
	    // The issuing certificate has to be a CA whose path length
	    // allows the remaining intermediate certificates
	    if (!isTrustedKey(issuerKey) && 
		issuerCert.getBasicConstraints() < m) {
		throw new 
		    GeneralSecurityException("Invalid certificate chain");
	    }
	    Principal subject = cert.getSubjectDN();
	    if (!cert.getIssuerDN().equals(issuer)) {
		throw new 
		    GeneralSecurityException("Invalid certificate chain");
	    }
	    cert.verify(issuerKey);
	    issuer = subject;
	    issuerKey = cert.getPublicKey();
	    issuerCert = cert;
	}

	// After the loop, issuerCert is the leaf at index 0. For a one-element chain it is the
	// certificate signed by the trusted key.
	String commonName = getCommonName(
	    issuerCert.getSubjectX500Principal().getName());
	if (!hostName.equals(commonName)) {
	    throw new GeneralSecurityException(
		"The target and the domain name of the certificate are " +
		"different");
	}
    }


    // Common name is parsed out of a distinguished name 

    private String getCommonName(String dName) {
	
	try {
	    LdapName name = new LdapName(dName);
	    // LdapName puts the leftmost RDN at the highest index, so the leftmost CN of the string
	    // wins.
	    for(int i=name.size()-1; i>=0; i--) {
		Rdn rdn = name.getRdn(i);
		Attribute cn = rdn.toAttributes().get("CN");
		if (cn != null) {
		    Object value = cn.get();
		    return value == null ? null : value.toString();
		}
	    }
	} catch (NamingException ex) {
	    // A null result never equals hostName, so verify rejects the chain.
	    return null;
	}
	return null;
    }

    private boolean isTrustedKey(PublicKey key) {
	for(int i=0; i<caPublicKeys_.length; i++) {
	    if (caPublicKeys_[i].equals(key)) {
		return true;
	    }
	}
	return false;
    }

    private void configKeystore() throws IOException {
	String fileName = null;
	String password = null;

	try {
	    fileName = System.getProperty(KEYSTORE_PROPERTY);
	    password = System.getProperty(KEYPASS_PROPERTY);
	} catch (SecurityException ex) {
	    // properties not readable; the default keystore is used
	}

	// A password property without a file property is an error. Unreadable properties count as
	// absent.
	if (fileName != null) {
	    if (password != null) {
		password_ = password.toCharArray();
	    } else {
		// A file given without a password falls back to the built-in password.
		password_ = KEYPASS_PASSWORD;
	    }
	    try {
		keystoreInputStream_ = new FileInputStream(fileName);
	    } catch (IOException ex) {
		throw new IOException("Failed to open trusted certificate " +
				      "file '" + fileName + "'");
	    }
	} else {
	    if (password != null) {
		throw new IOException("Trusted certificate file not " + 
				      "specified.");
	    }
	    
	    // getResourceAsStream returns null when the resource is absent. KeyStore.load with a null
	    // stream gives an empty keystore, and then every chain is rejected.
	    keystoreInputStream_ = 
		getClass().getClassLoader().getResourceAsStream(
		    JAR_TRUST_KEYSTORE);
	    password_ = KEYPASS_PASSWORD;
	}
    }
}
