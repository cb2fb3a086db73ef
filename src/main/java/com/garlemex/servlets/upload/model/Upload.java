/*
 * Describes one uploaded file as a Node, with its FileType, the link where it is stored, a
 * description, a file date, a size and online, public and watermark flags. The flags and the date
 * start non-null, and their setters ignore null, so the primitive accessors can unbox them safely.
 * isImage() delegates to the attached FileType, and getFileName() derives the file name from the
 * link.
 */
package com.garlemex.servlets.upload.model;

import com.garlemex.servlets.model.Node;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents an uploaded file
 *
 */
public class Upload extends Node implements Serializable {

    private FileType fileType;
    private String link;
    private String description;
    private Integer sortOrder;
    /**
     * Each flag starts true and fileDate starts at construction time.
     */
    private Boolean isOnline = new Boolean(true);
    private Boolean isPublic = new Boolean(true);
    private Boolean isWatermark = new Boolean(true);
    private Date fileDate = new Date();
    private Long size;

    public void setFileType(FileType newValue) {
        fileType = newValue;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setLink(String newValue) {
        link = newValue;
    }

    public String getLink() {
        return link;
    }

    public void setDescription(String newValue) {
        description = newValue;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null is ignored so the flag keeps its previous value; setPublic, setFileDate and
     * setIsWatermark follow the same rule.
     */
    public void setOnline(Boolean newValue) {
        if (newValue == null) {
            return;
        }

        isOnline = newValue;
    }

    public Boolean getOnline() {
        return isOnline;
    }

    public void setPublic(Boolean newValue) {
        if (newValue == null) {
            return;
        }

        isPublic = newValue;
    }

    public Boolean getPublic() {
        return isPublic;
    }

    public void setFileDate(Date newValue) {
        if (newValue == null) {
            return;
        }

        fileDate = newValue;
    }

    public Date getFileDate() {
        return fileDate;
    }

    public void setSize(Long newValue) {
        size = newValue;
    }

    public Long getSize() {
        return size;
    }

    public void setIsWatermark(Boolean newValue) {
        if (newValue != null) {
            isWatermark = newValue;
        }
    }

    public Boolean getIsWatermark() {
        return isWatermark;
    }

    /**
     * Unboxes without a null check because the field cannot be set to null.
     */
    public boolean isWatermark() {
        return isWatermark.booleanValue();
    }

    /**
     * An upload with no file type counts as not an image; otherwise the FileType flag decides.
     */
    public boolean isImage() {
        if (fileType == null) {
            return false;
        }

        return fileType.isImage();
    }

    public boolean isPublic() {
        return isPublic.booleanValue();
    }

    /**
     * Returns the text after the last slash, so "docs/2/photo.jpg" gives "photo.jpg". A link
     * without a slash is returned whole, because lastIndexOf gives -1 and the substring starts at
     * 0. A link ending in "/" gives an empty string, and a null link gives null.
     */
    public String getFileName() {
        if (getLink() != null) {
            return getLink().substring(getLink().lastIndexOf("/") + 1);
        }
        else {
            return null;
        }
    }

    @Override
    public String toString() {
        // getId() and getName() come from Node, and the file type is printed through its own
        // toString.
        return super.toString() + " [ID: " + getId() + " NAME: " + getName() + " TYPE: " + fileType + " LINK: " + link + " DESC: " + description + " ONLINE: " + isOnline + " PUBLIC: " + isPublic + " FILE DATE: " + fileDate + " SIZE: " + size + "]";
    }
}
