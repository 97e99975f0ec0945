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
        case 1:
            return "Application not found.";
        case 2:
            return "Command not found.";
        case 3:
            return "The remote command raised an uncaught exception.";
        case 4:
            return "Access denied.";
        default:
            return super.getMessage();
   	    }
    }

    private int code_;

}
