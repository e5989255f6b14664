package gov.nih.ncgc.imaging;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Tiles images row by row into a grid of ncol columns, each cell as large as the largest image.
 */
public class ImageMosaic {

    /**
     * Returns null when there is no image to tile.
     */
    public static BufferedImage mosaic(int ncol, BufferedImage... images) {
        if (images.length == 0) {
            return null;
        }
        int nrow = (images.length + ncol - 1) / ncol;
        int w = 0, h = 0;
        for (BufferedImage img : images) {
            w = Math.max(w, img.getWidth());
            h = Math.max(h, img.getHeight());
        }
        int type = images[0].getType() == BufferedImage.TYPE_CUSTOM
            ? BufferedImage.TYPE_INT_RGB : images[0].getType();
        BufferedImage mosaic = new BufferedImage(ncol * w, nrow * h, type);
        Graphics2D g = mosaic.createGraphics();
        for (int i = 0; i < images.length; i++) {
            g.drawImage(images[i], (i % ncol) * w, (i / ncol) * h, null);
        }
        g.dispose();
        return mosaic;
    }
}
