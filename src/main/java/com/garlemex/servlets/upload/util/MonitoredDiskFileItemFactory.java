/*
 * Wraps the output stream of each file item the factory creates so the listener follows the
 * upload. It calls start when the stream is opened, bytesRead with each write's count, and done on
 * close. Storage itself is left to DiskFileItem.
 */
package com.garlemex.servlets.upload.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * A DiskFileItemFactory whose items report every write to an OutputStreamListener.
 */
public class MonitoredDiskFileItemFactory extends DiskFileItemFactory {

    private OutputStreamListener listener;

    public MonitoredDiskFileItemFactory(OutputStreamListener listener) {
        this.listener = listener;
    }

    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
        // Threshold and repository are read at each creation, so later changes to the factory
        // apply to new items.
        return new DiskFileItem(fieldName, contentType, isFormField, fileName, getSizeThreshold(), getRepository()) {
            public OutputStream getOutputStream() throws IOException {
                listener.start();
                return new FilterOutputStream(super.getOutputStream()) {
                    public void write(byte[] b, int off, int len) throws IOException {
                        // Writes straight to the wrapped stream. FilterOutputStream's own array
                        // write goes byte by byte through write(int), which would count every byte
                        // twice.
                        out.write(b, off, len);
                        listener.bytesRead(len);
                    }

                    public void write(int b) throws IOException {
                        out.write(b);
                        listener.bytesRead(1);
                    }

                    public void close() throws IOException {
                        super.close();
                        listener.done();
                    }
                };
            }
        };
    }
}
