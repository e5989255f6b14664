/*
 * Stand-in for the Java Advanced Imaging codec class com.sun.media.jai.codec.ImageCodec, which no
 * registry serves. Only TIFF is known; decoding and encoding hand on to the JDK's own TIFF ImageIO
 * plugin (javax.imageio.plugins.tiff).
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

public class ImageCodec {

    public static ImageDecoder createImageDecoder (String name, File file, TIFFDecodeParam param)
        throws IOException {
        return createImageDecoder (name, ImageIO.createImageInputStream(file));
    }

    public static ImageDecoder createImageDecoder (String name, InputStream stream, TIFFDecodeParam param)
        throws IOException {
        return createImageDecoder (name, ImageIO.createImageInputStream(stream));
    }

    private static ImageDecoder createImageDecoder (String name, ImageInputStream stream)
        throws IOException {
        if (stream == null) {
            throw new IOException ("Cannot open stream for " + name);
        }
        return new ImageDecoder (stream);
    }

    public static ImageEncoder createImageEncoder (String name, OutputStream stream, TIFFEncodeParam param) {
        return new ImageEncoder (stream, param);
    }
}
