/*
 * Checks ImagePanel by what its getters, its paint output and its histogram chart report: a TIFF
 * file's size, resolution and unit; per-band minimum, maximum and histogram; how the range slider
 * rescales the shown image; the enhanced edge overlay; and channel packing in fuseImages. Images
 * come from ImageUtilTest's statically imported ramp, tiff and row helpers, and temporary files
 * come from the TemporaryFolder rule. The chart and the slider are reached by fixed child indexes
 * 0 and 1 of getHistogramGlassBox, so reordering those children breaks the casts here.
 */
package gov.nih.ncgc.imaging;

import static gov.nih.ncgc.imaging.ImageUtilTest.*;
import static org.junit.Assert.*;

import com.jidesoft.swing.RangeSlider;
import java.awt.image.BufferedImage;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImagePanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Unwraps the chart's dataset from child 0; the dataset's series 0 holds one item per
     * histogram bin.
     */
    static XYDataset histogram(ImagePanel p) {
        return ((ChartPanel) p.getHistogramGlassBox().getComponent(0)).getChart().getXYPlot().getDataset();
    }

    @Test
    public void setImageFileTakesSizeResolutionAndUnit() throws Exception {
        // Indexed by u - 1, so unit tags 1, 2 and 3 are expected to give "", "in" and "cm".
        String[] units = {"", "in", "cm"};
        for (int u = 1; u <= 3; u++) {
            ImagePanel p = new ImagePanel();
            // 30 x 12 pixels at 15/2 per unit
            p.setImage(tiff(tmp.newFile(), ramp(BufferedImage.TYPE_USHORT_GRAY, 30, 12, 100, 7), 15, 2, u));
            assertEquals(units[u - 1], p.getUnit());
            // The resolution is 15/2 = 7.5 pixels per unit, so 30 / 7.5 = 4.0 units wide and 12 /
            // 7.5 = 1.6 high.
            assertEquals(4.0, p.getResWidth(), 1e-5);
            assertEquals(1.6, p.getResHeight(), 1e-5);
            assertEquals(30, p.getImageWidth());
            // The largest sample is in column 29: 100 + 7 * 29 = 303.
            assertEquals(100 + 7 * 29, p.getMax(0));
        }
    }

    @Test
    public void bandStatisticsAndHistogram() {
        ImagePanel p = new ImagePanel(ramp(BufferedImage.TYPE_USHORT_GRAY, 10, 2, 40000, 500));
        assertEquals(40000, p.getMin(0));
        assertEquals(44500, p.getMax(0));
        XYDataset h = histogram(p);
        // Samples run from 40000 to 44500, giving 4501 bins, one per integer value; each filled
        // bin holds 2 of the 20 pixels, hence 0.1.
        assertEquals(4501, h.getItemCount(0));
        assertEquals(0.1, h.getYValue(0, 0), 1e-9);
        assertEquals(0.1, h.getYValue(0, 4500), 1e-9);

        // Pixel 0 has R, G, B = 0x10, 0x50, 0x30 and pixel 1 has 0x40, 0x20, 0x60, so each band's
        // minimum and maximum come from different pixels.
        BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, 0x105030);
        rgb.setRGB(1, 0, 0x402060);
        p.setImage(rgb);
        assertEquals(3, p.getNumBands());
        assertArrayEquals(new int[]{0x10, 0x20, 0x30}, new int[]{p.getMin(0), p.getMin(1), p.getMin(2)});
        assertArrayEquals(new int[]{0x40, 0x50, 0x60}, new int[]{p.getMax(0), p.getMax(1), p.getMax(2)});
    }

    @Test
    public void sliderRescalesDisplay() {
        ImagePanel p = new ImagePanel(ramp(BufferedImage.TYPE_USHORT_GRAY, 10, 1, 0, 1000));
        // The samples 0..9000 are stretched as v * 256 / 9001; for example, 5000 gives 142 and
        // 9000 gives 255.
        assertArrayEquals(new int[]{0, 28, 56, 85, 113, 142, 170, 199, 227, 255}, row(p.getImage()));
        RangeSlider s = (RangeSlider) p.getHistogramGlassBox().getComponent(1);
        // window 0..4500: samples above it stay white
        s.setHighValue(50);
        assertArrayEquals(new int[]{0, 56, 113, 170, 227, 255, 255, 255, 255, 255}, row(p.getImage()));
        // Only the values 0..4000 fall inside the window, so there are 4001 bins.
        assertEquals(4001, histogram(p).getItemCount(0));
        // window 1800..4500, trimmed to the filled bins 2000..4000
        s.setLowValue(20);
        // Column 1 holds 1000, below the new low end of 1800, so it shows black.
        assertEquals(0, row(p.getImage())[1]);
        assertEquals(2000.0, histogram(p).getXValue(0, 0), 0);
        assertEquals(2001, histogram(p).getItemCount(0));
    }

    @Test
    public void showEnhancedDrawsSobelOverlay() {
        BufferedImage g = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 5; x < 15; x++) {
            for (int y = 5; y < 15; y++) {
                g.getRaster().setSample(x, y, 0, 255);
            }
        }
        ImagePanel p = new ImagePanel(g);
        p.setSize(20, 20);
        BufferedImage out = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        p.paint(out.getGraphics());
        // Without enhancement the plain gray image is painted, and the square's center stays
        // white.
        assertEquals(0xffffff, out.getRGB(10, 10) & 0xffffff);
        p.showEnhanced(true);
        p.paint(out.getGraphics());
        // red edges over the green image; the corner, where both gradients are strong, stays full red
        assertEquals(0x00ff00, out.getRGB(10, 10) & 0xffffff);
        assertEquals(0xff0000, out.getRGB(10, 4) & 0xffffff);
        assertEquals(0xff0000, out.getRGB(15, 4) & 0xffffff);
        // Far from the square there is neither image brightness nor an edge, so the pixel is
        // black.
        assertEquals(0, out.getRGB(1, 1) & 0xffffff);
    }

    @Test
    public void sliderRebuildsShownOverlay() {
        BufferedImage g = ramp(BufferedImage.TYPE_BYTE_GRAY, 20, 20, 100, 0);
        // One 0 and one 200 set the range to 0..200, so 50 on the slider means a high end of 100.
        g.getRaster().setSample(0, 0, 0, 0);
        g.getRaster().setSample(19, 19, 0, 200);
        ImagePanel p = new ImagePanel(g);
        p.setSize(20, 20);
        p.showEnhanced(true);
        // window 0..100: the flat 100 turns from mid gray to white
        ((RangeSlider) p.getHistogramGlassBox().getComponent(1)).setHighValue(50);
        BufferedImage out = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        p.paint(out.getGraphics());
        // The painted green channel must match the rescaled image, which shows the overlay is
        // built from the image after the slider change.
        assertEquals(p.getImage().getRGB(10, 10) & 0x00ff00, out.getRGB(10, 10) & 0x00ff00);
    }

    @Test
    public void fuseImagesPacksChannelsAndChecksSizes() {
        BufferedImage r = argb(1, 0xff102030), g = argb(1, 0xff405060), b = argb(1, 0xff708090);
        // Red comes from the first image, green from the second and blue from the third; a null
        // third image leaves blue at 0.
        assertEquals(0xff105000, ImagePanel.fuseImages(r, g, null).getRGB(0, 0));
        assertEquals(0xff105090, ImagePanel.fuseImages(r, g, b).getRGB(0, 0));
        // A width mismatch in either the second or the third slot must raise
        // IllegalArgumentException.
        for (BufferedImage[] bad : new BufferedImage[][]{{r, argb(2, 0), null}, {r, g, argb(2, 0)}}) {
            try {
                ImagePanel.fuseImages(bad[0], bad[1], bad[2]);
                fail();
            } catch (IllegalArgumentException e) {
                // sizes differ
            }
        }
    }

    /**
     * Builds a w x 1 ARGB image in which only pixel (0, 0) is set; the rest stay 0.
     */
    static BufferedImage argb(int w, int v) {
        BufferedImage img = new BufferedImage(w, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, v);
        return img;
    }
}
