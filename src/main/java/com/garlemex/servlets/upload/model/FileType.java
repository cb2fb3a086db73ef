/*
 * Holds the data for one kind of uploaded file: its extension, a display description, a sort
 * position and whether files of this kind are images. Upload asks this flag through isImage() to
 * decide whether a file is an image.
 */
package com.garlemex.servlets.upload.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

public class FileType extends BaseBean implements Serializable {

    private String extension;
    private String description;
    private Integer sortOrder;
    /**
     * Starts as false and setIsImage skips null, so the field is never null and isImage() can
     * unbox it.
     */
    private Boolean isImage = new Boolean(false);

    public void setExtension(String newValue) {
        extension = newValue;
    }

    public String getExtension() {
        return extension;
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

    /**
     * A null argument leaves the current flag unchanged instead of clearing it.
     */
    public void setIsImage(Boolean newValue) {
        if (newValue == null) {
            return;
        }

        isImage = newValue;
    }

    public Boolean getIsImage() {
        return isImage;
    }

    public boolean isImage() {
        return isImage;
    }

}
