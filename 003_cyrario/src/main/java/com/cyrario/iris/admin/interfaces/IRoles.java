package com.cyrario.iris.admin.interfaces;

import com.cyrario.iris.client.InvocationException;

/**
 * Interface for roles manipulation.
 */
public interface IRoles {
    /**
     * Gets a list of commands the role is granted with. Commands are
     * represented as an array of pairs of strings, first element of each pair
     * is interface's name, second is method's signature.
     */
    String[] getGrants(String roleName) throws InvocationException;

    /**
     * Gets a list of roles for the user. The name of an application guarded by
     * these roles returned can be taken from IClient as application name.
     */
    String[] getRoles(String userName) throws InvocationException;
}
