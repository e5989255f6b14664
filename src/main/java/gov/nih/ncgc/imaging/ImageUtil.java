/*
 * Decodes the first image of a TIFF into an 8-bit gray BufferedImage by stretching band 0 from its
 * smallest to its largest sample across 0..255, with an optional percentile contrast stretch on
 * top. Every decode overload reaches _decode. The File forms close the stream the codec opens,
 * while the stream forms leave closing to the caller. fuse combines two such images into a
 * green/blue pseudo-color image, and main writes a decoded file back out as an 8-bit TIFF.
 */
package gov.nih.ncgc.imaging;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;

public class ImageUtil implements TiffTags {
    private static final Logger logger = 
        Logger.getLogger(ImageUtil.class.getName());

    /**
     * Expects a decoder over a TIFF; an enhance that is null or not positive skips the percentile
     * step. Only band 0 is measured and stretched.
     */
    private static BufferedImage _decode (ImageDecoder decoder, Float enhance)
        throws IOException {
        TIFFDirectory tif = new TIFFDirectory (decoder.getInputStream(), 0);
        TIFFField[] fields = tif.getFields();
        double width = 0., height = 0.;
        String unit = "";
        double xres = 0., yres = 0.;
        for (int j = 0; j < fields.length; j++) {
            TIFFField f = fields[j];
            int tag = f.getTag();
            switch (tag) {
            case BaselineTIFFTagSet.TAG_IMAGE_WIDTH:
                width = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_IMAGE_LENGTH:
                height = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_X_RESOLUTION:
                xres = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_Y_RESOLUTION:
                yres = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_RESOLUTION_UNIT:
                int u = f.getAsInt(0);
                if (u == BaselineTIFFTagSet.RESOLUTION_UNIT_NONE) {
                    // no unit
                }
                else if (u == BaselineTIFFTagSet.RESOLUTION_UNIT_INCH) {
                    unit = "in";
                }
                else if (u == BaselineTIFFTagSet.RESOLUTION_UNIT_CENTIMETER) {
                    unit = "cm";
                }
                break;
            }
        }

        if (xres > 0.) {
            width /= xres;
        }
        
        if (yres > 0.) {
            height /= yres;
        }

        // finally decode the image
        RenderedImage decodedImage = decoder.decodeAsRenderedImage();
        Raster raster = decodedImage.getData();
        int max = 0;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < raster.getWidth(); ++i) 
            for (int j = 0; j < raster.getHeight(); ++j) {
                int pixel = raster.getSample(i, j, 0);
                if (pixel > max) {
                    max = pixel;
                }
                if (pixel < min) {
                    min = pixel;
                }
            }
        
        // Example: min 100 and max 4195 give scale 256/4096 = 1/16 and offset -6.25, so 100 maps
        // to 0 and 4195 to about 255.9. The null destination keeps the source data type, and the
        // results already fit the byte image built below.
        double scale = 256./(max-min+1);
        RescaleOp rescale = new RescaleOp 
            ((float)scale, ((float)-scale*min), null);
        Raster scaled = rescale.filter(raster, null);

        if (enhance != null && enhance > 0.) {
            /*
             * optimize the image so that the lower 
             * enhance percentile pixels are set to 0, and
             * upper (100-enhance) percentile pixels are set to 255, and in 
             * between is scaled accordingly
             */
            List<Integer> pixels = new ArrayList<Integer>();
            for (int i = 0; i < scaled.getWidth(); ++i) 
                for (int j = 0; j < scaled.getHeight(); ++j) {
                    int pixel = scaled.getSample(i, j, 0);
                    pixels.add(pixel);
                }
            Collections.sort(pixels);
                
            // get the percentiles
            int n = pixels.size();
            // Example: 1000 pixels with enhance 5 read indices 50 and 950. enhance must stay below
            // 100, or the upper index reaches n and get throws; an image with no pixels throws as
            // well.
            int p5 = pixels.get((int)(n*enhance/100.));
            int p95 = pixels.get((int)(n*(100.-enhance)/100.));
            // Above 50 the indices cross, e.g. enhance 60 reads indices 600 and 400; the swap
            // keeps p5 as the lower value.
            if (p95 < p5) {
                int t = p95;
                p95 = p5;
                p5 = t;
            }
                
            // Maps p5 to 0 and p95 to 255; the 8-bit destination clamps values beyond them. Equal
            // percentiles (a flat image) count as a span of 1, so pixels above p5 go to 255.
            int span = Math.max(1, p95-p5);
            rescale = new RescaleOp (255.f/span, 
                                     -255.f*p5/span, null);
            scaled = rescale.filter(scaled, Raster.createBandedRaster
                                    (DataBuffer.TYPE_BYTE, scaled.getWidth(),
                                     scaled.getHeight(), scaled.getNumBands(), null));
        }

        // Sized from the original raster, which matches scaled because neither rescale changes
        // dimensions.
        BufferedImage image = new BufferedImage
            (raster.getWidth(), raster.getHeight(), 
             BufferedImage.TYPE_BYTE_GRAY);
        image.setData(scaled);
        
        return image;
    }
    
    /**
     * The caller owns inputStream and must close it; no enhancement is applied.
     */
    public static BufferedImage decode (InputStream inputStream) 
        throws IOException {
        return _decode (ImageCodec.createImageDecoder("TIFF", inputStream, 
                                                      new TIFFDecodeParam ()),
                        null);
    }

    public static BufferedImage decode (File file) 
        throws IOException {
        return decode (file, null);
    }

    /**
     * Passes enhance through; as with the other stream form, the stream is left open.
     */
    public static BufferedImage decode (InputStream inputStream, Float enhance) 
        throws IOException {
        return _decode (ImageCodec.createImageDecoder("TIFF", inputStream, 
                                                      new TIFFDecodeParam ()),
                        enhance);
    }

    public static BufferedImage decode (File file, Float enhance) 
        throws IOException {
        ImageDecoder decoder = ImageCodec.createImageDecoder("TIFF", file, 
                                                             new TIFFDecodeParam ());
        try {
            return _decode (decoder, enhance);
        }
        finally {
            // The codec opened the file, so it is closed here; _decode has read every sample.
            decoder.getInputStream().close();
        }
    }

    /**
     * fuse two images into a single pseudo-colored image
     * (green from the first, blue from the second)
     */
    public static BufferedImage fuse (BufferedImage img0, 
                                      BufferedImage img1) {
        // Differing sizes throw IllegalArgumentException before any pixel is read.
        if (img0.getWidth() != img1.getWidth()
            || img0.getHeight() != img1.getHeight()) {
            throw new IllegalArgumentException 
                ("Images are not of the same dimension");
        }

        int width = img0.getWidth();
        int height = img0.getHeight();
        BufferedImage fused = new BufferedImage
            (width, height, BufferedImage.TYPE_INT_RGB);

        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                // Example: gray 0x80 in img0 and 0x40 in img1 give 0x008040; red stays 0 and
                // TYPE_INT_RGB has no alpha.
                int p = img0.getRGB(x, y) & 0x00ff00;
                int q = img1.getRGB(x, y) & 0x0000ff;
                fused.setRGB(x, y, p | q);
            }
        }

        return fused;
    }

    /**
     * Brightness as the largest of red, green and blue, ignoring alpha: 0x336699 gives 0x99, which
     * is 153.
     */
    protected static int grayscale (int rgb) {
        int r = (rgb & 0xffffff) >> 16;
        int g = (rgb & 0xffff) >> 8;
        int b = rgb & 0xff;
        return Math.max(r, Math.max(g, b));
    }
    
    /**
     * Decodes the file named by the first argument without enhancement and writes it as an untiled
     * TIFF named 8bit-enhance1.tiff in the working directory, holding the whole encoding in memory
     * first. Needs at least one argument.
     */
    public static void main (String[] argv) throws Exception {
        BufferedImage image = decode (new File (argv[0]));

        // test saving of 8-bit image
        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        
        TIFFEncodeParam params = new TIFFEncodeParam ();
        params.setWriteTiled(false);
        ImageEncoder encoder = ImageCodec.createImageEncoder
            ("TIFF", baos, params);
        encoder.encode(image);
        BufferedOutputStream bos 
            = new BufferedOutputStream (new FileOutputStream 
                                        ("8bit-enhance1.tiff"));
        bos.write(baos.toByteArray());
        bos.flush();
        bos.close();
    }
}
