package com.garlemex.servlets.upload.util;

/**
 * This interface can be used to monitor and respond to progress while reading
 * from a stream
 */
public interface OutputStreamListener {

    public void start();

    /**
     * The count is an int, so one call cannot report more than Integer.MAX_VALUE.
     */
    public void bytesRead(int byteRead);
    
    public void error(String message);

    public void done();

}
