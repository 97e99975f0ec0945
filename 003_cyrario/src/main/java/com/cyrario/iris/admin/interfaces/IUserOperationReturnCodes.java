package com.cyrario.iris.admin.interfaces;

/**
 * Return codes used by IAdminUserProfile and IUserProfile operations.
 */
public interface IUserOperationReturnCodes {
    /** Operation succeeded. */
    int SUCCESS               = 0;
    
    /** Server internal error. */
    int SERVER_ERROR          = 1;
    
    /** Old password string does not matched. */    
    int WRONG_PASSWORD        = 2;

    /** Name does not exist. */    
    int WRONG_USER            = 3;
    
    /** Name already exists (usually used at user creation). */
    int USER_EXISTS           = 4;
    
    /** User name too long. */
    int USER_NAME_TOO_LONG    = 6;
}
