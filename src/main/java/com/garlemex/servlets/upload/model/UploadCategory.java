/*
 * Holds a named group for uploads with a description and a sort position. It extends BaseBean but
 * keeps the name in its own field.
 */
package com.garlemex.servlets.upload.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

public class UploadCategory extends BaseBean implements Serializable {

    private String name;
    private String description;
    private Integer sortOrder;

    /**
     * Overrides BaseBean's name accessors so the value is stored in and read from this class's
     * field.
     */
    @Override
    public void setName(String newValue) {
        name = newValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setDescription(String newValue) {
        description = newValue;
    }

    public String getDescription() {
        return description;
    }

    public void setSortOrder(Integer newValue) {
        sortOrder = newValue;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }
}
