/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFDecodeParam; the project sets no option.
 */
package com.sun.media.jai.codec;

public class TIFFDecodeParam {
}
