/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.JPEGEncodeParam), which no
 * registry serves: carries the quality that JAI.create("filestore", ...) writes a JPEG with.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam {

    private float quality = 0.75f;

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }
}
