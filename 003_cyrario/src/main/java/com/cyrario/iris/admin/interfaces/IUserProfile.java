package com.cyrario.iris.admin.interfaces;

import java.io.IOException;

/**
 * Interfaces for basic user management.
 */
public interface IUserProfile {
    /**
     * Replaces the user's old password with a new one.
     *
     * @param oldPassword the old password of the user;
     * @param newPassword new password of the user.
     */
    int changePassword(char[] oldPassword, char[] newPassword) throws IOException;
}
