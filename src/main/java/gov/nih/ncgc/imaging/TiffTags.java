package gov.nih.ncgc.imaging;

/**
 * Marks the classes that read TIFF tags: 256 image width, 257 image length, 282 x resolution,
 * 283 y resolution and 296 resolution unit.
 */
public interface TiffTags {
}
