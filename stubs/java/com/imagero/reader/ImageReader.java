/*
 * Stand-in for imagero (com.imagero.reader.ImageReader), which no registry serves: reads the
 * images of a file through javax.imageio (PSD through the TwelveMonkeys PSD reader).
 */
package com.imagero.reader;

import java.awt.image.ImageProducer;
import java.io.IOException;

public class ImageReader {

    private javax.imageio.ImageReader reader;

    ImageReader(javax.imageio.ImageReader reader) {
        this.reader = reader;
    }

    public int getImageCount() throws IOException {
        return reader.getNumImages(true);
    }

    public ImageProducer getProducer(int index) throws IOException {
        return new ImageProducerAdapter(reader.read(index).getSource());
    }
}
