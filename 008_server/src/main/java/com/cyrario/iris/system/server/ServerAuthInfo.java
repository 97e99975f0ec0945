/*
 * Packages what setupSecureMode returns to the client: the server's encoded Diffie-Hellman public
 * key, its encoded X509 certificate chain and a signature, all set once by the constructor.
 */
package com.cyrario.iris.system.server;

import com.cyrario.iris.system.interfaces.IServerAuthInfo;

public class ServerAuthInfo implements IServerAuthInfo
{
    private byte[] dhPublicKey_;
    private byte[][] certificateChain_;
    private byte[] signature_;

    public ServerAuthInfo(byte[] dhPublicKey, byte[][] certificateChain, byte[] signature)
    {
        dhPublicKey_ = dhPublicKey;
        certificateChain_ = certificateChain;
        signature_ = signature;
    }

    public byte[] getDHPublicKey()
    {
        return dhPublicKey_;
    }

    public byte[][] getX509CertificateChain()
    {
        return certificateChain_;
    }

    /**
     * Made with the chain's private key over the client's key bytes followed by the server's
     * Diffie-Hellman key bytes, so checking it needs that same order.
     */
    public byte[] getSignature()
    {
        return signature_;
    }
}
