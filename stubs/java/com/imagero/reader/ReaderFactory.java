/*
 * Stand-in for imagero (com.imagero.reader.ReaderFactory), which no registry serves: opens a
 * file with the javax.imageio reader for its format.
 */
package com.imagero.reader;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

public class ReaderFactory {

    public static ImageReader createReader(String file) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new File(file));
        Iterator readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) throw new IOException("No reader for " + file);
        javax.imageio.ImageReader reader = (javax.imageio.ImageReader) readers.next();
        reader.setInput(in);
        return new ImageReader(reader);
    }
}
