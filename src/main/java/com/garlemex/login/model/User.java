/*
 * A user bean holding credentials, email and a list of Group objects. Group membership is found by
 * scanning that list for a matching name, and superuser status is membership in SUPERUSER. The
 * authenticated flag lives only in memory and starts false.
 */
package com.garlemex.login.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A persisted user with the groups it belongs to.
 */
public class User extends BaseBean implements Serializable, IUser {

    public static final String SUPERUSER_GROUP = "SUPERUSER";

    private String username;
    private String password;
    private String email;
    private ArrayList groups = new ArrayList();

    /** Not persisted: set when the user signs in. */
    private boolean authenticated = false;

    public void setUsername(String newValue) {
        username = newValue;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String newValue) {
        password = newValue;
    }

    public String getPassword() {
        return password;
    }

    public void setEmail(String newValue) {
        email = newValue;
    }

    public String getEmail() {
        return email;
    }

    /**
     * A null list is ignored, so groups is never null and isInGroup can iterate it without a
     * check.
     */
    public void setGroups(ArrayList newValue) {
        if (newValue != null) {
            groups = newValue;
        }
    }

    public ArrayList getGroups() {
        return groups;
    }

    public void setAuthenticated(boolean newValue) {
        authenticated = newValue;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isInGroup(String groupName) {
        for (Iterator i = groups.iterator(); i.hasNext(); ) {
            // Every element must be a Group, or this cast throws ClassCastException.
            Group group = (Group) i.next();
            // A group with no name never matches, even when groupName is null.
            if (group.getName() != null && group.getName().equals(groupName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSuperuser() {
        return isInGroup(SUPERUSER_GROUP);
    }
}
