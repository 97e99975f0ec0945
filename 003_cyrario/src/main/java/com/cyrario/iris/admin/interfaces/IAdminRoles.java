package com.cyrario.iris.admin.interfaces;

import com.cyrario.iris.client.InvocationException;

/**
 * Interface for administrative roles manipulation.
 * 
 * Only administrative users are capable to perform operations
 * supported by this interface, otherwise InvocationException
 * will be raised ACCESS_FAILED.
 */
public interface IAdminRoles {

    /**
     * Sets list of granted rights for the specified role. 
     * A role is identified by its name, rights are application commands.
     *
     * @param applicationName the name of the application the role belongs to;
     * @param roleName        the name of the role to set the list of permissions;
     * @param grantedCommands the list of commands to be granted as an array of 
     *                        pairs of strings, first element of each pair is 
     *                        interface's name, second is method's signature.
     * @return                operation result code (see the constants).
     */
    int setGrants(String applicationName,
                  String roleName,
                  String[] grantedCommands)
                  throws InvocationException;

    /**
     * Gets a list of commands each listed role is granted with. Commands are
     * represented as an array of pairs of strings, first element of each pair
     * is interface's name, second is method's signature.
     */
    String[] getGrants(String applicationName, String roleName) throws InvocationException;
}
