package com.cyrario.netstart.interfaces;

/**
 * This interface defines the common return codes for the application launcher.
 * 
 * It has no methods.
 */
public interface ILauncherReturnCodes {

    /** A successful operation has taken place. */
    int SUCCESS = 0;

    /** The application was not found. */
    int APPLICATION_NOT_FOUND = 1;

    /** An I/O error occurred. */
    int IO_ERROR = 2;

    /** The application name is already in use. */
    int APPLICATION_NAME_IN_USE = 3;
}
