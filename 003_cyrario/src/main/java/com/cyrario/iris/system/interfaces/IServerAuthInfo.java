package com.cyrario.iris.system.interfaces;

/**
 * Server authentication information.
 */
public interface IServerAuthInfo {

    /**
     * Current Diffie-Hellman server key.
     * 
     * @return Diffie-Hellman server key.
     */
    byte[] getDHPublicKey();

    /**
     * X509 server certificate chain.
     * 
     * @return Server certificate chain.
     */
    byte[][] getX509CertificateChain();

    /**
     * Signature of addressee verification object.
     * 
     * @return Addresse verification signature.
     */
    byte[] getSignature();

}
