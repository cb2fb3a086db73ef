package com.garlemex.servlets.model;

import com.garlemex.login.model.IUser;

/**
 * Implementations of this interface can be queried to see if they are secured
 * against a given user
 *
 */
public interface Securable {

    /** Returns TRUE if the supplied user is approved for this object */
    public boolean hasUser(IUser user);
}
