package com.cyrario.iris.admin.interfaces;

import java.io.IOException;

/**
 * An abstract proxy for browsing known system users.
 */
public interface IUsersBrowser {
    /** 
     * Returns next usernames from the specified number according to the 
     *  previous getNext/getPrevious call.
     */
    String[] getNext(int count) throws IOException;

    /** 
     * Returns previous usernames from the specified number according to the 
     * previous getNext/getPrevious call.
     */
    String[] getPrevious(int count) throws IOException;
}
