package com.cyrario.iris.system.interfaces;

import com.cyrario.iris.interfaces.IChecksumInterfaces;

/**
 * Interfaces of one installed application: commands and static factories by name, callbacks and
 * dynamic factories with their checksums.
 */
public interface IApplicationObjects {

    /**
     * Client commands.
     * @return Interfaces of EJB commands the client must implement.
     */
    String[] getCommands();

    /**
     * Static factories 
     * @return Factories interfaces.
     */
    String[] getFactories();

    /**
     * Client callbacks.
     * @return Interfaces of EJB callbacks the client must implement.
     */
    IChecksumInterfaces getClientInterfaces();

    /**
     * Dynamic factory interfaces.
     * @return Interfaces of dynamic commands.
     */
    IChecksumInterfaces[] getDynamicCommands();

}
