package com.garlemex.servlets.content.model;

import com.garlemex.login.model.IUser;

import java.util.ArrayList;

/** A section of site pages.
 * 
 * People who can edit the pages in this area are members of the team.
 */
public interface ISection {

    void setId(Integer newValue);

    Integer getId();

    void setName(String newValue);

    String getName();

    void setTeamMembers(ArrayList newValue);

    ArrayList getTeamMembers();

    /**
     * Whether the user may edit pages in this section.
     */
    boolean hasUser(IUser user);
}
