/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.ImageLayout), which no registry serves:
 * the color and sample model that the "format" operation gives its result.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

public class ImageLayout {

    private ColorModel colorModel;
    private SampleModel sampleModel;

    /**
     * JAI's setter returns the layout, but this one returns nothing.
     */
    public void setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public void setSampleModel(SampleModel sampleModel) {
        this.sampleModel = sampleModel;
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }
}
