package com.cyrario.iris.security;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Converts between certificate objects and DER byte arrays, keeping array length and order.
 */
public class X509Utils {

   /** Convert instances of X.509 certificates into DER encoded byte arrays. 
    *  @param cert Certificates to convert
    *  @return Encoded certificates 
    */
   public static byte[][] encode(X509Certificate[] cert) throws CertificateEncodingException {
      byte[][] encoded = new byte[cert.length][];
      for(int m=0; m<encoded.length; m++) {
         // A null element throws NullPointerException.
         encoded[m] = cert[m].getEncoded();
      }
      return encoded;
   }
   
   /** Convert DER encoded X.509 certificates into instances.
    *  @param cert Encoded certificates to convert. 
    *  @return Decoded certificates.
    */
   public static X509Certificate[] decode(byte[][] cert) throws CertificateException {
      // One factory is reused for every element. Each byte array must hold a single certificate.
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      X509Certificate[] decoded = new X509Certificate[cert.length];
      for(int m=0; m<decoded.length; m++) {
         decoded[m] = (X509Certificate)factory.generateCertificate(
            new ByteArrayInputStream(cert[m]));
      }
      return decoded;
   }
}
