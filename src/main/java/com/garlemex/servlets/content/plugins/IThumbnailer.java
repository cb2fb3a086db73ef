package com.garlemex.servlets.content.plugins;

import com.garlemex.servlets.AppException;

import java.awt.Dimension;

/**
 * This interface is implemented by any class that wants to offer a thumbnailing service,
 * whether that be images, videos, or HTML content
 *
 */
public interface IThumbnailer {

    /**
     * Writes a scaled copy of file to the path given as thumbnail, sized by newWidth and
     * newHeight.
     */
    void createThumbnail(String file, String thumbnail, int newWidth, int newHeight, boolean forcePortrait) throws AppException;

    /** Returns the width and height of an image in pixels */
    Dimension getDimension(String file) throws AppException; 
}
