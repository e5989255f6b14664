/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFField: one tag and its values, over the JDK's
 * javax.imageio.plugins.tiff.TIFFField (rationals read as numerator / denominator).
 */
package com.sun.media.jai.codec;

public class TIFFField {
    private final javax.imageio.plugins.tiff.TIFFField field;

    TIFFField (javax.imageio.plugins.tiff.TIFFField field) {
        this.field = field;
    }

    public int getTag () {
        return field.getTagNumber();
    }

    public float getAsFloat (int index) {
        return field.getAsFloat(index);
    }

    public int getAsInt (int index) {
        return field.getAsInt(index);
    }
}
