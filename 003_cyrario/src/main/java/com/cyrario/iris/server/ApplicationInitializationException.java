package com.cyrario.iris.server;

/** Exception thrown if an application can not be initialized. */

public class ApplicationInitializationException extends Exception {
   
   /**
    * announce becomes the message. Use the two-argument form to keep the underlying cause.
    */
   public ApplicationInitializationException(String announce) {
      super(announce);
   }
   
   public ApplicationInitializationException(String announce, Throwable e) {
      super(announce, e);
   }

   public ApplicationInitializationException(Throwable e) {
      super(e);
   }
}
