package com.cyrario.iris.system.interfaces;

import com.cyrario.iris.interfaces.IChecksumInterfaces;

/**
 * Receives an application load: startLoad first, then per-application calls with indexes starting
 * from 0, then loadCompleted for the same client.
 */
public interface IApplicationLoadCallback {

    /**
     * Starting to load for some applications.
     * @param appCount    Amount of applications.
     */
    void startLoad(int client, int appCount, int removeCount, int remoteCount);
    /**
     * Client commands interfaces for some applications.
     * @param appIndex    Index of applications starting from 0.
     */
    void applicationCommands(int appIndex, String[] endpoints);

    /**
     * Static remote factories for some applications.
     * @param appIndex    Index of applications starting from 0.
     */
    void applicationFactories(int appIndex, String[] factories);

    /**
     * Callbaks for some applications.
     * @param appIndex      Index of applications starting from 0.
     * @param callbacks     Callbacks available in client side.
     */
    void applicationCallbacks(int appIndex, IChecksumInterfaces callbacks);

    /**
     * Dynamic remote factories interfaces for some applications.
     * @param appIndex      Index of applications starting from 0.
     * @param factories     Dynamic factories interfaces available for this application.
     */
    void applicationDynamicCommands(int appIndex, IChecksumInterfaces factories);

    /**
     * Ends the load for this client; isCancelled tells whether it stopped before finishing.
     */
    void loadCompleted(int client, boolean isCancelled);

}
