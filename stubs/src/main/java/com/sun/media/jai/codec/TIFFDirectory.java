/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFDirectory: the tags of one image file directory,
 * read through the JDK's TIFF metadata (javax.imageio.plugins.tiff.TIFFDirectory).
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads directory number directory with its own JDK TIFF reader, seeking the stream to its start,
 * then back to where it was.
 */
public class TIFFDirectory {
    private final TIFFField[] fields;

    public TIFFDirectory (ImageInputStream stream, int directory) throws IOException {
        long pos = stream.getStreamPosition();
        ImageReader reader = ImageDecoder.tiffReader(stream);
        try {
            javax.imageio.plugins.tiff.TIFFField[] all =
                javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata
                (reader.getImageMetadata(directory)).getTIFFFields();
            fields = new TIFFField[all.length];
            for (int i = 0; i < all.length; i++) {
                fields[i] = new TIFFField (all[i]);
            }
        }
        finally {
            reader.dispose();
            stream.seek(pos);
        }
    }

    public TIFFField[] getFields () {
        return fields;
    }
}
