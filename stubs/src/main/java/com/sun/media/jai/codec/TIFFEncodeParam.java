/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFEncodeParam: only the tiling choice.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {
    private boolean writeTiled;

    public void setWriteTiled (boolean writeTiled) {
        this.writeTiled = writeTiled;
    }

    public boolean getWriteTiled () {
        return writeTiled;
    }
}
