/*
 * Search criteria for site pages. It holds the search keywords and the requesting user on top of
 * the inherited search settings, and it replaces an empty sort key with a fixed one.
 */
package com.garlemex.servlets.content.beans;

import com.garlemex.login.model.IUser;
import com.garlemex.servlets.search.beans.ISearchBean;
import com.garlemex.servlets.search.beans.SearchBean;
import com.garlemex.util.Utils;

import java.io.Serializable;

public class PageSearchBean extends SearchBean implements Serializable, ISearchBean {

    private String keywords;
    private IUser user;

    public void setKeywords(String newValue) {
        keywords = newValue;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setUser(IUser newValue) {
        user = newValue;
    }

    public IUser getUser() {
        return user;
    }

    /**
     * When the inherited sort key is empty by Utils.isEmpty, the literal "default" is returned
     * instead, so an unset sort key comes back as "default" rather than blank.
     */
    @Override
    public String getSortBy() {
        String sortBy = super.getSortBy();
        if (Utils.isEmpty(sortBy)) {
            sortBy = "default";
        }
        return sortBy;
    }
}
