/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.RenderedOp), which no registry serves:
 * the result of a JAI.create operation, held as a java.awt.image.BufferedImage.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RenderedOp {

    private BufferedImage image;

    public RenderedOp(BufferedImage image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public ColorModel getColorModel() {
        return image.getColorModel();
    }

    public SampleModel getSampleModel() {
        return image.getSampleModel();
    }

    /**
     * Gives the held image itself; JAI returns a copy.
     */
    public BufferedImage getAsBufferedImage() {
        return image;
    }

    public WritableRaster copyData() {
        return image.copyData(null);
    }
}
