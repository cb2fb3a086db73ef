/*
 * Stand-in for imagero (com.imagero.reader.ImageProducerAdapter), which no registry serves: the
 * ImageProducer of one image that ImageReader read, handing on to the image's own producer.
 */
package com.imagero.reader;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class ImageProducerAdapter implements ImageProducer {

    private ImageProducer producer;

    public ImageProducerAdapter(ImageProducer producer) {
        this.producer = producer;
    }

    /** A scaling hint; the images are decoded whole, so it changes nothing here. */
    public void setOptimizeScalingFor(int mode) {
    }

    public void addConsumer(ImageConsumer ic) {
        producer.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return producer.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        producer.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        producer.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        producer.requestTopDownLeftRightResend(ic);
    }
}
