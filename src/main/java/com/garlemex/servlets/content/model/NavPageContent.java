/*
 * A full page record built on the navigation page. It adds the body content, a content date, a
 * parent id, the page template and the page's vanity URLs.
 */
package com.garlemex.servlets.content.model;

import java.io.Serializable;
import java.util.ArrayList;

public class NavPageContent extends NavPage implements Serializable {

    private String content;
    /**
     * Kept apart from the inherited parent reference, which this class never sets or reads.
     */
    private Integer parentId;
    private java.util.Date contentDate;
    private NavTemplate template;
    private ArrayList vanityUrls = new ArrayList();

    public void setContent(String newValue) {
        content = newValue;
    }

    public String getContent() {
        return content;
    }

    public void setParentId(Integer newValue) {
        parentId = newValue;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setContentDate(java.util.Date newValue) {
        contentDate = newValue;
    }

    public java.util.Date getContentDate() {
        return contentDate;
    }

    public void setTemplate(NavTemplate newValue) {
        template = newValue;
    }

    public NavTemplate getTemplate() {
        return template;
    }

    public void setVanityUrls(ArrayList newValue) {
        vanityUrls = newValue;
    }

    public ArrayList getVanityUrls() {
        return vanityUrls;
    }

    /**
     * Derives the id from the attached template object and ignores any value stored through the
     * inherited setter. Without a template it returns null.
     */
    public Integer getTemplateId() {
        if (template == null) {
            return null;
        }
        return template.getId();
    }

    public String getTemplatePath() {
        if (template == null) {
            return "";
        }
        return template.getPath();
    }

    /**
     * Duplicates are skipped by a contains check that uses the URL object's equals.
     */
    public void addVanityUrl(VanityUrl newValue) {
        if (!vanityUrls.contains(newValue)) {
            vanityUrls.add(newValue);
        }
    }
}
