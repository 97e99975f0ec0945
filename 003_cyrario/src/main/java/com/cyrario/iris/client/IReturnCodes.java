package com.cyrario.iris.client;

/**
 * Return codes used internally in IRIS.
 */
public interface IReturnCodes {
    /** Operation succeeded. */
    int OK                    = 0;
    
    /** No application found on the server. */
    int APPLICATION_NOT_FOUND = 1;
    
    /** No such command found on the application object. */    
    int COMMAND_NOT_FOUND     = 2;
    
    /** Exception occurred on the server. */    
    int COMMAND_FAILED        = 3;
    
    /** Access denied. */
    int ACCESS_FAILED         = 4;
}
