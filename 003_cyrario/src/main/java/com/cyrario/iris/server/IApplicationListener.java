package com.cyrario.iris.server;

/** A class implementing this interface receives lifecycle messages for an 
 *  application.
 */
public interface IApplicationListener {
   
   /** Start the application. Throw an exception if initialization
    *  failed.
    */
   public void start() throws ApplicationInitializationException;
   
   /** Stop the application. */
   public void stop();
}
