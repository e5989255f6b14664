/*
 * Tests ImageUtil: decoding TIFF files or streams to 8-bit gray, clipping percentile tails with
 * the enhance argument, releasing file handles, fuse, and the file written by main. It also
 * supplies the tiff, ramp and row helpers that ImagePanelTest imports statically. Most cases
 * decode ramp16, a 40 x 20 16-bit ramp, and compare one row of samples against stretch values
 * computed by hand. Temporary files come from the TemporaryFolder rule.
 */
package gov.nih.ncgc.imaging;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes img as a TIFF with x and y resolution num/den and resolution unit (tags 282, 283, 296). */
    static File tiff(File f, BufferedImage img, long num, long den, int unit) throws Exception {
        // Takes the first registered TIFF writer; next() throws if none is available.
        ImageWriter w = ImageIO.getImageWritersByFormatName("TIFF").next();
        // Starts from the writer's default metadata for this image type, then adds or overrides
        // only the resolution fields.
        TIFFDirectory d = TIFFDirectory.createFromMetadata(
            w.getDefaultImageMetadata(new ImageTypeSpecifier(img), w.getDefaultWriteParam()));
        BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
        for (int tag : new int[]{282, 283}) {
            d.addTIFFField(new TIFFField(tags.getTag(tag), TIFFTag.TIFF_RATIONAL, 1, new long[][]{{num, den}}));
        }
        d.addTIFFField(new TIFFField(tags.getTag(296), unit));
        // Closing the stream in try-with-resources means the file is fully written before it is
        // returned.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            w.setOutput(out);
            w.write(new IIOImage(img, null, d.getAsMetadata()));
        }
        return f;
    }

    /** A gray image whose column x holds base + step * x. */
    static BufferedImage ramp(int type, int w, int h, int base, int step) {
        BufferedImage img = new BufferedImage(w, h, type);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.getRaster().setSample(x, y, 0, base + step * x);
            }
        }
        return img;
    }

    static int[] row(BufferedImage img) {
        // Reads band 0 of the top row only, which is all that gray ramps need.
        return img.getRaster().getSamples(0, 0, img.getWidth(), 1, 0, (int[]) null);
    }

    File ramp16() throws Exception {
        // Columns hold 40000 + 500 * x, that is 40000..59500 (range 19500), at a resolution of 300
        // per unit with unit tag 2.
        return tiff(tmp.newFile(), ramp(BufferedImage.TYPE_USHORT_GRAY, 40, 20, 40000, 500), 300, 1, 2);
    }

    @Test
    public void decodeStretchesGrayToEightBits() throws Exception {
        File f = ramp16();
        BufferedImage a = ImageUtil.decode(f);
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, a.getType());
        int[] r = row(a);
        assertEquals(0, r[0]);
        // Column 20 holds 50000, and (50000 - 40000) * 256 / 19501 = 131.
        assertEquals(10000 * 256 / 19501, r[20]);
        assertEquals(255, r[39]);
        assertArrayEquals(r, row(ImageUtil.decode(new FileInputStream(f))));

        // An 8-bit ramp of 10..205 is stretched as well: column 20 holds 110, and (110 - 10) * 256
        // / 196 = 130, while the top column gives 254, not 255.
        File g = tiff(tmp.newFile(), ramp(BufferedImage.TYPE_BYTE_GRAY, 40, 2, 10, 5), 72, 1, 2);
        r = row(ImageUtil.decode(new FileInputStream(g)));
        assertEquals(0, r[0]);
        assertEquals(100 * 256 / 196, r[20]);
        assertEquals(195 * 256 / 196, r[39]);
    }

    @Test
    public void enhanceClipsPercentileTails() throws Exception {
        File f = ramp16();
        // 800 pixels, enhance 10: sorted indices 80 and 720 are columns 4 and 36.
        int[] r = row(ImageUtil.decode(f, 10f));
        // Columns up to 4 clip to black and columns 36 and up clip to white; the ones between must
        // rise strictly and stay below 255.
        for (int x = 0; x < 40; x++) {
            if (x <= 4) {
                assertEquals(0, r[x]);
            } else if (x >= 36) {
                assertEquals(255, r[x]);
            } else {
                assertTrue(r[x] > r[x - 1] && r[x] < 255);
            }
        }
        assertArrayEquals(r, row(ImageUtil.decode(new FileInputStream(f), 10f)));
        // Above 50 the percentiles swap, so 60 clips as 40 does.
        assertArrayEquals(row(ImageUtil.decode(f, 40f)), row(ImageUtil.decode(f, 60f)));
        // Enhance 0, and null through the stream overload, must give the same result as no enhance
        // argument.
        assertArrayEquals(row(ImageUtil.decode(f)), row(ImageUtil.decode(f, 0f)));
        assertArrayEquals(row(ImageUtil.decode(f)), row(ImageUtil.decode(new FileInputStream(f), null)));
    }

    @Test
    public void enhanceOfMostlyFlatImage() throws Exception {
        // Only the last column is bright, so both percentiles of enhance 10 are 0.
        BufferedImage img = ramp(BufferedImage.TYPE_USHORT_GRAY, 40, 20, 0, 0);
        for (int y = 0; y < 20; y++) {
            img.getRaster().setSample(39, y, 0, 1000);
        }
        // Unit tag 1 with resolution 1/1; even though both percentiles are equal, zeros still map
        // to 0 and the bright column to 255.
        int[] r = row(ImageUtil.decode(tiff(tmp.newFile(), img, 1, 1, 1), 10f));
        assertEquals(0, r[0]);
        assertEquals(255, r[39]);
    }

    /** Open file descriptors of this process on f (Linux). */
    public static long handles(File f) throws Exception {
        // toRealPath resolves links, so the comparison with readSymbolicLink targets works when
        // the temporary folder sits under a symlinked path.
        Path path = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Descriptors that close during the listing or aren't links throw, and they
                    // count as no match.
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void decodeOfFileClosesIt() throws Exception {
        // Skips the test on systems without /proc/self/fd.
        assumeTrue(new File("/proc/self/fd").isDirectory());
        File f = ramp16();
        ImageUtil.decode(f);
        ImageUtil.decode(f, 10f);
        // Both the plain and the enhance overloads must leave no descriptor open on f.
        assertEquals(0, handles(f));
    }

    @Test
    public void fuseTakesGreenAndBlue() {
        BufferedImage a = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        BufferedImage b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        a.setRGB(0, 0, 0x123456);
        b.setRGB(0, 0, 0xabcdef);
        // Green 0x34 comes from a and blue 0xef from b; red is 0.
        assertEquals(0x0034ef, ImageUtil.fuse(a, b).getRGB(0, 0) & 0xffffff);
        try {
            ImageUtil.fuse(a, new BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB));
            fail();
        } catch (IllegalArgumentException e) {
            // sizes differ
        }
    }

    @Test
    public void mainWritesTiffThatDecodesAgain() throws Exception {
        File f = ramp16();
        // main writes this file name into the working directory, so the finally block deletes it.
        File out = new File("8bit-enhance1.tiff");
        try {
            ImageUtil.main(new String[]{f.getPath()});
            assertArrayEquals(row(ImageUtil.decode(f)), row(ImageUtil.decode(out)));
        } finally {
            out.delete();
        }
    }
}
