/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.JAI), which no registry serves. It does the
 * operations that ThumbnailController names for real, with javax.imageio and java.awt.image:
 * "jpeg", "png", "gif", "tiff" and "fileload" read an image; "awtImage" and "null" wrap one;
 * "SubsampleAverage" scales, "format" sets a color model, "bandcombine" mixes bands by a
 * matrix, "crop", "colorconvert" and "border" do what they say, and "filestore" writes a JPEG
 * at the JPEGEncodeParam quality.
 */
package javax.media.jai;

import com.sun.media.jai.codec.JPEGEncodeParam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BandCombineOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class JAI {

    /** Hint key for the ImageLayout of an operation's result. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(1) {
        public boolean isCompatibleValue(Object value) {
            return value instanceof ImageLayout;
        }
    };

    public static RenderedOp create(String operation, Object parameter) {
        ParameterBlock pb = new ParameterBlock();
        pb.add(parameter);
        return create(operation, pb, null);
    }

    public static RenderedOp create(String operation, Object source, Object p0, Object p1, Object p2) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(source);
        pb.add(p0);
        pb.add(p1);
        pb.add(p2);
        return create(operation, pb, null);
    }

    public static RenderedOp create(String operation, ParameterBlock pb) {
        return create(operation, pb, null);
    }

    /**
     * Each operation runs at once and returns a finished image, while JAI itself defers rendering
     * until the data is needed; read failures surface here as UncheckedIOException.
     */
    public static RenderedOp create(String operation, ParameterBlock pb, RenderingHints hints) {
        try {
            switch (operation.toLowerCase()) {
                case "jpeg": case "png": case "gif": case "tiff":
                    return read(ImageIO.read((InputStream) pb.getObjectParameter(0)));
                case "fileload":
                    return read(ImageIO.read(new File((String) pb.getObjectParameter(0))));
                case "awtimage":
                    return new RenderedOp(toBufferedImage((Image) pb.getObjectParameter(0)));
                case "null":
                    return new RenderedOp(source(pb));
                case "subsampleaverage":
                    // Scaling draws the image at the new size with bilinear interpolation, so
                    // large reductions sample pixels rather than averaging each source block as
                    // JAI's SubsampleAverage does.
                    return new RenderedOp(scale(source(pb), ((Number) pb.getObjectParameter(0)).doubleValue(),
                        ((Number) pb.getObjectParameter(1)).doubleValue()));
                case "format":
                    return new RenderedOp(format(source(pb), (ImageLayout) hints.get(KEY_IMAGE_LAYOUT)));
                case "bandcombine":
                    return new RenderedOp(bandCombine(source(pb), (double[][]) pb.getObjectParameter(0)));
                case "crop":
                    // getSubimage gives a result whose origin is 0,0, whereas a JAI crop keeps the
                    // source coordinates of the cropped area.
                    return new RenderedOp(source(pb).getSubimage((int) pb.getFloatParameter(0),
                        (int) pb.getFloatParameter(1), (int) pb.getFloatParameter(2), (int) pb.getFloatParameter(3)));
                case "colorconvert":
                    return new RenderedOp(colorConvert(source(pb),
                        (ColorModel) ((ParameterBlockJAI) pb).getObjectParameter("colormodel")));
                case "border":
                    return new RenderedOp(border(source(pb), pb));
                case "filestore":
                    return new RenderedOp(store(source(pb), (String) pb.getObjectParameter(0),
                        (String) pb.getObjectParameter(1), (JPEGEncodeParam) pb.getObjectParameter(2)));
                default:
                    throw new IllegalArgumentException("Unsupported operation: " + operation);
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    private static BufferedImage source(ParameterBlock pb) {
        Object source = pb.getSource(0);
        return source instanceof RenderedOp ? ((RenderedOp) source).getAsBufferedImage() : (BufferedImage) source;
    }

    /** Wraps a decoded image, expanding a palette to direct color as a decoder would. */
    private static RenderedOp read(BufferedImage image) throws IOException {
        if (image == null) throw new IOException("No reader for this image");
        if (image.getColorModel() instanceof IndexColorModel) {
            boolean opaque = image.getColorModel().getTransparency() == ColorModel.OPAQUE;
            image = redraw(image, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        }
        return new RenderedOp(image);
    }

    private static BufferedImage redraw(Image image, int type) {
        BufferedImage output = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        Graphics2D g = output.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return output;
    }

    private static BufferedImage toBufferedImage(Image image) throws IOException {
        if (image instanceof BufferedImage) return (BufferedImage) image;
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException ie) {
            throw new IOException(ie);
        }
        int w = grabber.getWidth();
        int h = grabber.getHeight();
        BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        output.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
        return output;
    }

    private static BufferedImage scale(BufferedImage image, double scaleX, double scaleY) {
        int w = Math.max(1, (int) Math.round(image.getWidth() * scaleX));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scaleY));
        BufferedImage output = new BufferedImage(w, h,
            image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = output.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return output;
    }

    /** Gives the image the layout's color model: relabels a raster that fits it, or redraws. */
    private static BufferedImage format(BufferedImage image, ImageLayout layout) {
        ColorModel cm = layout.getColorModel();
        if (cm.isCompatibleRaster(image.getRaster())) {
            return new BufferedImage(cm, image.getRaster(), cm.isAlphaPremultiplied(), null);
        }
        WritableRaster raster = layout.getSampleModel() != null && cm.isCompatibleSampleModel(layout.getSampleModel())
            ? Raster.createWritableRaster(layout.getSampleModel(), null)
            : cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        BufferedImage output = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
        Graphics2D g = output.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return output;
    }

    /** Each output band is a row of the matrix applied to the source bands (plus a constant). */
    private static BufferedImage bandCombine(BufferedImage image, double[][] matrix) {
        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,
            image.getWidth(), image.getHeight(), matrix.length, null);
        new BandCombineOp(toFloat(matrix), null).filter(image.getRaster(), raster);
        ColorSpace cs = ColorSpace.getInstance(matrix.length < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        ColorModel cm = RasterFactory.createComponentColorModel(DataBuffer.TYPE_BYTE, cs,
            matrix.length == 4, false, matrix.length == 4 ? ColorModel.TRANSLUCENT : ColorModel.OPAQUE);
        return new BufferedImage(cm, raster, false, null);
    }

    private static float[][] toFloat(double[][] matrix) {
        float[][] output = new float[matrix.length][];
        for (int r = 0; r < matrix.length; r++) {
            output[r] = new float[matrix[r].length];
            for (int c = 0; c < matrix[r].length; c++) {
                output[r][c] = (float) matrix[r][c];
            }
        }
        return output;
    }

    private static BufferedImage colorConvert(BufferedImage image, ColorModel cm) {
        BufferedImage output = new BufferedImage(cm,
            cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight()), cm.isAlphaPremultiplied(), null);
        new ColorConvertOp(null).filter(image, output);
        return output;
    }

    /** Adds left, right, top and bottom edges filled with the BorderExtenderConstant's value. */
    private static BufferedImage border(BufferedImage image, ParameterBlock pb) {
        int left = pb.getIntParameter(0);
        int top = pb.getIntParameter(2);
        int w = image.getWidth() + left + pb.getIntParameter(1);
        int h = image.getHeight() + top + pb.getIntParameter(3);
        ColorModel cm = image.getColorModel();
        BufferedImage output = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
        // Only the first constant is used, clamped to 0 to 255 and drawn as a gray in every band,
        // whereas JAI's BorderExtenderConstant takes one constant per band.
        int value = (int) Math.max(0, Math.min(255, ((BorderExtenderConstant) pb.getObjectParameter(4)).getConstants()[0]));
        Graphics2D g = output.createGraphics();
        g.setColor(new Color(value, value, value));
        g.fillRect(0, 0, w, h);
        g.drawImage(image, left, top, null);
        g.dispose();
        return output;
    }

    private static BufferedImage store(BufferedImage image, String file, String format, JPEGEncodeParam param)
        throws IOException {
        BufferedImage rgb = redraw(image, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        writeParam.setCompressionQuality(param.getQuality());
        try (FileImageOutputStream out = new FileImageOutputStream(new File(file))) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), writeParam);
        } finally {
            writer.dispose();
        }
        return rgb;
    }
}
