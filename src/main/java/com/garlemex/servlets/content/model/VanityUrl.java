/*
 * An alternate URL string for a page, linked to it only by the page's id and not by a NavPage
 * reference. NavPageContent collects these objects in its list.
 */
package com.garlemex.servlets.content.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

public class VanityUrl extends BaseBean implements Serializable {

    private String vanityUrl;
    private Integer pageId;

    public void setVanityUrl(String newValue) {
        vanityUrl = newValue;
    }

    public String getVanityUrl() {
        return vanityUrl;
    }

    public void setPageId(Integer newValue) {
        pageId = newValue;
    }

    public Integer getPageId() {
        return pageId;
    }
}
