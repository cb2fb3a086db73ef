/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.RasterFactory), which no registry serves:
 * the two factory methods ThumbnailController calls, built on java.awt.image.
 */
package javax.media.jai;

import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/**
 * Wraps java.awt.image constructors; the color model gives each component, alpha included, the
 * data type's full bit size.
 */
public class RasterFactory {

    public static SampleModel createBandedSampleModel(int dataType, int width, int height, int numBands) {
        return new BandedSampleModel(dataType, width, height, numBands);
    }

    public static ColorModel createComponentColorModel(int dataType, ColorSpace colorSpace,
        boolean hasAlpha, boolean isAlphaPremultiplied, int transparency) {
        int components = colorSpace.getNumComponents() + (hasAlpha ? 1 : 0);
        int[] bits = new int[components];
        java.util.Arrays.fill(bits, DataBuffer.getDataTypeSize(dataType));
        return new ComponentColorModel(colorSpace, bits, hasAlpha, isAlphaPremultiplied, transparency, dataType);
    }
}
