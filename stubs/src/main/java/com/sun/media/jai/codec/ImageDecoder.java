/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageDecoder: decodes TIFF pages through the JDK's
 * TIFF ImageIO reader.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageDecoder {
    private final ImageInputStream stream;
    private final ImageReader reader;

    ImageDecoder (ImageInputStream stream) throws IOException {
        this.stream = stream;
        this.reader = tiffReader (stream);
    }

    static ImageReader tiffReader (ImageInputStream stream) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("TIFF");
        if (!readers.hasNext()) {
            throw new IOException ("No TIFF reader available");
        }
        ImageReader reader = readers.next();
        stream.seek(0);
        reader.setInput(stream, false, false);
        return reader;
    }

    /**
     * The seekable source, from which a TIFFDirectory can be read without spoiling decoding.
     */
    public ImageInputStream getInputStream () {
        return stream;
    }

    public int getNumPages () throws IOException {
        return reader.getNumImages(true);
    }

    public RenderedImage decodeAsRenderedImage () throws IOException {
        return reader.read(0);
    }
}
