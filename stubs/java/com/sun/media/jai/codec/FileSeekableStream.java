/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.FileSeekableStream), which no
 * registry serves: a plain input stream over a file, read by javax.imageio in JAI.create.
 */
package com.sun.media.jai.codec;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads forward only, while JAI's class also seeks.
 */
public class FileSeekableStream extends FilterInputStream {

    public FileSeekableStream(String file) throws IOException {
        super(new FileInputStream(file));
    }
}
