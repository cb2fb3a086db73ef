/*
 * A page template, identified by its inherited id, whose path NavPageContent reports through
 * getTemplatePath.
 */
package com.garlemex.servlets.content.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

public class NavTemplate extends BaseBean implements Serializable {

    public String path;

    public void setPath(String newValue) {
        path = newValue;
    }

    public String getPath() {
        return path;
    }
}
