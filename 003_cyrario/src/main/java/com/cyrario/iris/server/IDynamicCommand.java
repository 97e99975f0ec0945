package com.cyrario.iris.server;

/**
 * A command that holds resources until destroy is called.
 */
public interface IDynamicCommand {
   
   /** Release all resources.
    */
   public void destroy();
}
