package com.cyrario.iris.client;

/**
 * Reported when an error occurs while a command is invoked. 
 * If InvocationException#getCode() returns COMMAND_FAILED 
 * it is likely that the command implementation threw an uncaught exception.
 */
public class InvocationException extends Exception {

    /**
     * Constructs the exception.
     * 
     * @param code
     *            the reason for invocation failure
     */
    public InvocationException(int code) {
        super();
        code_ = code;
    }

    /**
     * Returns the return code of the invocation.
     */
    public int getCode() {
        return code_;
    }

    /**
     * Returns a description of this invocation failure.
     */
    public String getMessage() {
        // Cases mirror IReturnCodes values 1 to 4; any other code, including OK, falls back to the
        // null message left by super().
        switch(code_) {
        case IReturnCodes.APPLICATION_NOT_FOUND:
            return "Application not found.";
        case IReturnCodes.COMMAND_NOT_FOUND:
            return "Command not found.";
        case IReturnCodes.COMMAND_FAILED:
            return "The remote command raised an uncaught exception.";
        case IReturnCodes.ACCESS_FAILED:
            return "Access denied.";
        default:
            return super.getMessage();
   	    }
    }

    private int code_;

}
