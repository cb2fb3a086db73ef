package com.garlemex.servlets.content.model;

import com.garlemex.login.model.IUser;
import com.garlemex.servlets.model.BaseBean;

import java.util.ArrayList;

/** A Section object is a named section of site pages with a team of members.
 * 
 */
public class Section extends BaseBean implements ISection {

    /**
     * A named section of pages; team members may edit its pages.
     */
    private String name;
    private ArrayList teamMembers = new ArrayList();

    public void setName(String newValue) {
        name = newValue;
    }

    public String getName() {
        return name;
    }

    public void setTeamMembers(ArrayList newValue) {
        // A null list is ignored so contains below never fails.
        if (newValue != null) {
            teamMembers = newValue;
        }
    }

    public ArrayList getTeamMembers() {
        return teamMembers;
    }

    /** Checks to see if a given user is a superuser or on the team. */
    public boolean hasUser(IUser user) {
        return (user.isSuperuser() || teamMembers.contains(user));
    }
}
