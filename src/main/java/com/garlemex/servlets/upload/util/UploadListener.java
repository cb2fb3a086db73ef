package com.garlemex.servlets.upload.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Follows the progress of a multipart upload and keeps it in the session as "uploadInfo"
 * (bytes read of the request's length), so a page can show it while the upload runs.
 */
public class UploadListener implements OutputStreamListener {

    Logger log = Logger.getLogger(this.getClass());

    private HttpServletRequest request;
    /** Pause after each read in milliseconds, to watch the progress while debugging. */
    private long delay;
    private long totalBytesRead = 0;

    public UploadListener(HttpServletRequest request, int debugDelay) {
        this.request = request;
        this.delay = debugDelay;
        // Set up front so a page polling before the first write sees 0 of the length; the length
        // is -1 when the request does not give one.
        request.getSession().setAttribute("uploadInfo", "0 of " + request.getContentLength());
    }

    public void start() {
        log.debug("upload started");
    }

    public void bytesRead(int bytesRead) {
        totalBytesRead += bytesRead;
        // Replaces the attribute on every write, so readers see the latest total.
        request.getSession().setAttribute("uploadInfo", totalBytesRead + " of " + request.getContentLength());
        try {
            // Sleeps in the upload thread, adding delay to every write; 0 turns it off.
            if (delay > 0) Thread.sleep(delay);
        } catch (InterruptedException ie) {
            log.debug("", ie);
        }
    }

    public void error(String message) {
        // Replaces the count, so the page shows the error instead.
        request.getSession().setAttribute("uploadInfo", "error: " + message);
    }

    public void done() {
        log.debug("upload done: " + totalBytesRead + " bytes");
    }
}
