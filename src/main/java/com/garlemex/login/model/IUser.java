package com.garlemex.login.model;

/**
 * A user of the application, as the servlets see it.
 */
public interface IUser {

    Integer getId();

    String getUsername();

    String getEmail();

    /** True once the user has signed in. */
    boolean isAuthenticated();

    /**
     * In User the match is exact and case-sensitive, and a null name matches no group.
     */
    boolean isInGroup(String groupName);

    /** True for members of the SUPERUSER group. */
    boolean isSuperuser();
}
