package com.cyrario.iris.server;

/**
 * Exception thrown if an ISessionListener object can not be initialized.
 */

public class InitSessionListenerException extends Exception {
   
   /**
    * announce becomes the message. The other constructors preserve the failing cause.
    */
   public InitSessionListenerException(String announce) {
      super(announce);
   }

   public InitSessionListenerException(String announce, Throwable e) {
      super(announce, e);
   }

   public InitSessionListenerException(Throwable e) {
      super(e);
   }
}
