/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageEncoder: writes a TIFF through the JDK's TIFF
 * ImageIO writer, as strips unless tiling was asked for.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes the image as one TIFF through the first JDK TIFF writer found; tiling is the only option
 * passed on, with tile sizes left to that writer.
 */
public class ImageEncoder {
    private final OutputStream stream;
    private final TIFFEncodeParam param;

    ImageEncoder (OutputStream stream, TIFFEncodeParam param) {
        this.stream = stream;
        this.param = param;
    }

    public void encode (RenderedImage image) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("TIFF");
        if (!writers.hasNext()) {
            throw new IOException ("No TIFF writer available");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam wp = writer.getDefaultWriteParam();
        if (param != null && param.getWriteTiled()) {
            wp.setTilingMode(ImageWriteParam.MODE_DEFAULT);
        }
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage (image, null, null), wp);
        }
        finally {
            writer.dispose();
        }
    }
}
