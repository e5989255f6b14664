import gov.nih.ncgc.imaging.MolDevImage;
import gov.nih.ncgc.imaging.MolDevUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Writes gray TIFFs into the image repository given as argument, at the paths the image store
 * holds for well 1,1 of plate IXM137183_4464 (examples/imagestore/store.sql): a 64x64 image and a
 * 16x16 thumbnail per site, each a bright disk that grows with the site's place. Run from the
 * project root after the store rows are applied (README).
 */
public class MakeImages {
    public static void main(String[] args) throws Exception {
        String plate = "IXM137183_4464";
        MolDevUtils mdu = new MolDevUtils(args[0]);
        long mxPlateId = mdu.getMXPlateId(plate);
        int n = 0;
        for (String wavelength : mdu.getWavelengths(plate)) {
            for (Long site : mdu.getSiteIds(mxPlateId, 1, 1)) {
                MolDevImage image = mdu.getMolDevImage(mxPlateId, 1, 1, wavelength, site);
                n++;
                write(image.getImagePath(), 64, n);
                write(image.getThumbPath(), 16, n);
            }
        }
        mdu.closeConnection();
    }

    static void write(String path, int size, int n) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
        double r = size * (n + 1) / 12.;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                boolean inside = Math.hypot(x - size / 2., y - size / 2.) < r;
                image.getRaster().setSample(x, y, 0, inside ? 220 : 30);
            }
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "tiff", file);
        System.out.println(path);
    }
}
