package com.cyrario.iris.appsrv.processor;

/**
 * Exception that indicates that some error occurred when intializing the AppServer.
 */
public class InitProcessorException extends Exception {
    
    /**
     * Constructor.
     * @param message The error message.
     */
    public InitProcessorException(String message) {
        super(message);
    }
    
    /**
     * Constructor.
     * @param message The error message.
     * @param cause The cause.
     */
    public InitProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructor.
     * @param cause The cause.
     */
    public InitProcessorException(Throwable cause) {
        super(cause);
    }
    
}
