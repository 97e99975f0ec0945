package com.cyrario.iris.system.interfaces;

/**
 * Server administrative interface.
 */
public interface IServerAdmin {

    /**
     * Stop server remotely.
     */
    int shutdown(boolean removeApplicationsOnly);

}
