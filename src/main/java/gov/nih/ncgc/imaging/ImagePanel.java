/*
 * Shows an image in a Swing panel as an 8-bit gray picture whose contrast window is picked with a
 * range slider in a histogram glass box. setImage copies the samples into raster and builds
 * per-band histograms and min/max. adjustImageDisplay then maps the slider percentages into band
 * 0's range, has normalize rebuild image, and redraws the chart. An optional overlay, enhanced,
 * fuses a Sobel edge map (red) with the display image (green); it is dropped whenever image is
 * rebuilt and recreated only while shown. paint centers whichever image is active, and MoveHandler
 * turns drags into scroll requests.
 */
package gov.nih.ncgc.imaging;

import com.jidesoft.swing.RangeSlider;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXGlassBox;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.border.DropShadowBorder;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYBarDataset;

public class ImagePanel extends JPanel 
    implements ChangeListener, TiffTags {
    
    static RenderingHints dither = new RenderingHints
        (RenderingHints.KEY_DITHERING, 
         RenderingHints.VALUE_DITHER_ENABLE);
    static {
        dither.put(RenderingHints.KEY_COLOR_RENDERING, 
                   RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        dither.put(RenderingHints.KEY_RENDERING, 
                   RenderingHints.VALUE_RENDER_QUALITY);
    }    
    
    /**
     * Horizontal Sobel kernel. With EDGE_NO_OP the outermost rows and columns of the result are
     * copies of the source, so the overlay's border shows brightness rather than a gradient.
     */
    static ConvolveOp sobelFilterX = new  
        ConvolveOp (new Kernel (3, 3, new float []{
                -1, 0, 1, -2, 0, 2, -1, 0, 1
            }), ConvolveOp.EDGE_NO_OP, dither);
    static ConvolveOp sobelFilterY = new
        ConvolveOp (new Kernel (3, 3, new float [] {
                1, 2, 1, 0, 0, 0, -1, -2, -1
            }), ConvolveOp.EDGE_NO_OP, dither);
    
    /**
     * Copy of the samples of the last non-null image; normalize reads it on every slider change.
     */
    private Raster raster;
    private BufferedImage image; // display
    /**
     * ARGB overlay built from image; it is null whenever image has been replaced, and is rebuilt
     * on demand.
     */
    private BufferedImage enhanced;
    private AffineTransform tx = new AffineTransform ();
    private boolean showEnhanced = false;
    /**
     * Per band, 65536 counts indexed by sample value, so samples must lie in 0..65535 or setImage
     * throws ArrayIndexOutOfBoundsException.
     */
    private int[][] histogram;
    /**
     * Per-band extremes of the last non-null image; the display window uses band 0 only.
     */
    private int[] max, min;
    
    /**
     * Filled only by setImage(File): the pixel count divided by the TIFF resolution, or the plain
     * pixel count when no resolution is given.
     */
    private double width, height; // resolution in distance unit
    /**
     * "in", "cm", or empty when no recognized unit is present.
     */
    private String unit;
    
    private ChartPanel chart;
    private RangeSlider slider;
    private JXGlassBox histBox;

    public ImagePanel () {
        init ();
    }
    
    public ImagePanel (BufferedImage image) {
        init ();
        setImage (image);
    }

    /**
     * The panel listens to its own slider, so every slider move reaches stateChanged.
     */
    protected void init () {
        setAutoscrolls (true);
        
        // Values are percent of the min..max sample range; 0 and 100 show all of it.
        slider = new RangeSlider (0, 100);
        slider.addChangeListener(this);
        slider.setLowValue(0);
        slider.setHighValue(100);

        // Bar chart without title, legend, tooltips or visible axes; adjustImageDisplay swaps its
        // dataset.
        chart = new ChartPanel (ChartFactory.createXYBarChart
                                (null, null, false, null, null,
                                 PlotOrientation.VERTICAL, 
                                 false, false, false));
        chart.getChart().getPlot().setBackgroundAlpha(0.f);
        chart.getChart().getPlot().setForegroundAlpha(0.5f);

        XYPlot xyplot = chart.getChart().getXYPlot();
        xyplot.setOutlineVisible(false);
        xyplot.setRangeGridlinesVisible(false);
        xyplot.setDomainGridlinesVisible(false);
        xyplot.getDomainAxis().setVisible(false);
        xyplot.getRangeAxis().setVisible(false);
        xyplot.setRangeZeroBaselineVisible(false);
        xyplot.setDomainZeroBaselineVisible(false);

        XYBarRenderer renderer = new XYBarRenderer();
        renderer.setSeriesPaint(0, Color.blue);
        renderer.setSeriesPaint(1, Color.red);
        xyplot.setRenderer(renderer);
        
        // Starts hidden and is dismissed by a click; callers obtain it through
        // getHistogramGlassBox to place it.
        histBox = new JXGlassBox (0.1f);
        histBox.setVisible(false);
        histBox.setBorder(new DropShadowBorder ());
        histBox.setLayout(new BorderLayout (5, 0));
        histBox.setDismissOnClick(true);
        
        JPanel pane = new JXPanel (new BorderLayout (5, 0));
        pane.setBorder(BorderFactory.createCompoundBorder
                       (BorderFactory.createTitledBorder("Image Histogram"),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        histBox.add(chart);
        histBox.add(slider, BorderLayout.SOUTH);
        slider.setPreferredSize(new Dimension (0, 40));
        histBox.setPreferredSize(new Dimension (250, 250));
    }
    
    public JXGlassBox getHistogramGlassBox () {
        return histBox;
    }
    
    /**
     * Slider events are ignored until an image with at least one band is set, because min, max and
     * histogram do not exist before then.
     */
    public void stateChanged (ChangeEvent e) {
        if (raster != null && raster.getNumBands() > 0) {
            adjustImageDisplay ();
            // The overlay belongs to the replaced display image; as in setImage, rebuild it now
            // only if it is showing.
            enhanced = null;
            if (showEnhanced) {
                createEnhancedImage ();
            }
        }
    }
    
    /**
     * Turns slider percentages into sample values of band 0, renders the display through
     * normalize, then replaces the chart data with the histogram between those values. Needs
     * setImage to have filled min, max and histogram.
     */
    protected void adjustImageDisplay () {
        int low = slider.getLowValue();
        int high = slider.getHighValue();
        int range = max[0]-min[0];

        // Example: min 100 and max 1100 give range 1000; low 10 and high 90 give minp 200 and maxp
        // 1000. Adding 0.5 rounds to the nearest value.
        int minp = min[0] + (int)(low*range/100. + 0.5);
        int maxp = min[0] + (int)(high*range/100. + 0.5);
        normalize (minp, maxp);

        // setup the histogram
        int[] hist = histogram[0];
        // Skips empty bins at both ends so the chart spans only occupied values; each loop stops
        // when the ends meet, so at least one bin remains.
        int left = minp, right = maxp;
        for (; left < right && hist[left] == 0; ++left)
            ;

        for (; right > left && hist[right] == 0; --right)
            ;

        int size = right-left+1;
        double[][] xy = new double[2][size];
        // normalize the counts by the total count in the range
        double area = 0.;
        for (int i = left, j = 0; i <= right; ++i, ++j) {
            area += hist[i];
            xy[0][j] = i;
            xy[1][j] = hist[i];
        }
        // Afterwards the bar heights sum to 1 over the shown window.
        for (int i = 0; i < size; ++i)
            xy[1][i] /= area;

        DefaultXYDataset dataset = new DefaultXYDataset ();
        dataset.addSeries("series0", xy);

        chart.getChart().getXYPlot().setDataset
            (new XYBarDataset (dataset, 1.));
    }
    
    /**
     * Takes size and resolution tags from the first TIFF directory, then decodes the file and
     * hands the image to setImage(RenderedImage).
     */
    public void setImage (File file) throws IOException {
        ImageDecoder decoder = ImageCodec.createImageDecoder
            ("TIFF", file, new TIFFDecodeParam ());
        decoder.getNumPages();
        
        TIFFDirectory tif = new TIFFDirectory (decoder.getInputStream(), 0);
        TIFFField[] fields = tif.getFields();
        height = 0.;
        width = 0.;
        unit = "";
        double xres = 0., yres = 0.;
        for (int j = 0; j < fields.length; j++) {
            TIFFField f = fields[j];
            int tag = f.getTag();
            switch (tag) {
            case BaselineTIFFTagSet.TAG_IMAGE_WIDTH:
                width = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_IMAGE_LENGTH:
                height = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_X_RESOLUTION:
                xres = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_Y_RESOLUTION:
                yres = f.getAsFloat(0);
                break;
                
            case BaselineTIFFTagSet.TAG_RESOLUTION_UNIT:
                int u = f.getAsInt(0);
                // NONE and unrecognized codes leave unit empty.
                if (u == BaselineTIFFTagSet.RESOLUTION_UNIT_NONE) {
                    // no unit
                }
                else if (u == BaselineTIFFTagSet.RESOLUTION_UNIT_INCH) {
                    unit = "in";
                }
                else if (u == BaselineTIFFTagSet.RESOLUTION_UNIT_CENTIMETER) {
                    unit = "cm";
                }
                break;
            }
        }

        // Resolution is pixels per unit, so 2048 pixels at 300 per inch give about 6.83 in;
        // without a positive resolution the pixel count stays.
        if (xres > 0.) {
            width /= xres;
        }
        
        if (yres > 0.) {
            height /= yres;
        }

        try {
            setImage (decoder.decodeAsRenderedImage());
        }
        finally {
            // setImage has copied every sample, so the file the codec opened is closed here.
            decoder.getInputStream().close();
        }
    }

    /**
     * These accessors only store and return values; no other code in this class reads them.
     */
    public String getUnit () { return unit; }
    public void setUnit (String unit) { this.unit = unit; }

    public double getResWidth () { return width; }
    public void setResWidth (double width) { this.width = width; }
    
    public double getResHeight () { return height; }
    public void setResHeight (double height) { this.height = height; }

    public int getImageWidth () { 
        return image != null ? image.getWidth() : 0; 
    }
    
    public int getImageHeight () {
        return image != null ? image.getHeight() : 0;
    }

    public int getNumBands () {
        return raster != null ? raster.getNumBands() : 0;
    }
    
    /**
     * Valid after the first non-null image; before that min and max are null and these throw.
     * setImage(null) leaves the old values in place.
     */
    public int getMin (int band) { return min[band]; }
    public int getMax (int band) { return max[band]; }
    
    /**
     * For non-null input, copies the samples, builds a histogram and extremes for every band,
     * renders the current slider window, sizes the panel and resets the overlay. Null input clears
     * only the images.
     */
    public void setImage (RenderedImage image) {
        if (image == null) {
            this.raster = null;
            this.image = null;
            this.enhanced = null;
            repaint ();
            return;
        }
        
        // getData returns one raster holding a copy of the whole image.
        raster = image.getData();

        int nbands = raster.getNumBands();
        histogram = new int [nbands][];
        min = new int [nbands];
        max = new int [nbands];
        
        for (int b = 0; b < nbands; ++b) {
            int[] hist = new int [65536];
            
            // Any sample replaces these start values; indexing hist assumes no sample is negative.
            min[b] = Integer.MAX_VALUE;
            max[b] = Short.MIN_VALUE;
            
            for (int x = 0; x < raster.getWidth(); ++x) {
                for (int y = 0; y < raster.getHeight(); ++y) {
                    int pixel = raster.getSample(x, y, b);
                    if (pixel < min[b]) {
                        min[b] = pixel;
                    }
                    if (pixel > max[b]) {
                        max[b] = pixel;
                    }
                    hist[pixel]++;
                }
            }
            
            histogram[b] = hist;
        }

        // Uses the slider's present positions, so a new image keeps the previous percentage
        // window.
        adjustImageDisplay ();
        
        // Matching the image size lets an enclosing scroll pane scroll over it.
        setPreferredSize(new Dimension (image.getWidth(), image.getHeight()));
        
        // The old overlay came from the previous display image; it is rebuilt now only if shown,
        // and otherwise on the next showEnhanced(true).
        enhanced = null;
        if (showEnhanced) {
            createEnhancedImage ();
        }
        repaint ();
    }
    
    public BufferedImage getImage () {
        return image;
    }
    
    /**
     * normalize image so that min=0, max=255
     */
    public void normalize (int minp, int maxp) {
        // Example: minp 200 and maxp 1000 give scale 256/801, about 0.32, and offset about -64.
        // Sample 200 maps to 0 and 1000 to about 255.7, stored as 255, while samples below minp
        // clamp to 0. The slider keeps maxp at or above minp, so the divisor is at least 1.
        double scale = 256./(maxp-minp+1);
        RescaleOp rescale = new RescaleOp ((float)scale, 
                                           ((float)-scale*minp),
                                           null);
        // A new 8-bit destination leaves the source raster untouched and clamps samples past
        // maxp to 255.
        Raster scaled = rescale.filter(raster, Raster.createBandedRaster
                                       (DataBuffer.TYPE_BYTE, raster.getWidth(),
                                        raster.getHeight(), raster.getNumBands(), null));
        image = new BufferedImage (raster.getWidth(), raster.getHeight(), 
                                   BufferedImage.TYPE_BYTE_GRAY);
        image.setData(scaled);
        repaint ();
    }

    /**
     * Only flips which image paint draws; the overlay is built the first time it is shown and
     * reused until image changes. Repaints even when the flag is unchanged.
     */
    public void showEnhanced (boolean show) {
        if (showEnhanced != show) {
            showEnhanced = show;
            if (show && image != null && enhanced == null) {
                createEnhancedImage ();
            }
        }
        
        repaint ();
    }

    /**
     * Needs a non-null image: each caller either reaches here only after normalize has built one,
     * or checks for it first.
     */
    protected void createEnhancedImage () {
        BufferedImage edgex = sobelFilterX.filter(image, null);
        BufferedImage edgey = sobelFilterY.filter(image, null);

        BufferedImage sobel = new BufferedImage
            (image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        // This local shadows the raster field, which stays untouched.
        WritableRaster raster = sobel.getRaster();
        float[] px = new float[1], py = new float[1], p = new float[1];
        for (int x = 0; x < raster.getWidth(); ++x) {
            for (int y = 0; y < raster.getHeight(); ++y) {
                edgex.getRaster().getPixel(x, y, px);
                edgey.getRaster().getPixel(x, y, py);
                // Example: gx 3 and gy 4 give 5; strengths past 255 stay 255.
                p[0] = (float)Math.min(255., Math.sqrt(py[0]*py[0]+px[0]*px[0]));
                raster.setPixel(x, y, p);
            }
        }

        // since we don't need the edgeXY any more, 
        // mark it as eligible for garbage
        edgex = null;
        edgey = null;

        // Without a third image, edges fill red, display gray fills green and blue stays 0.
        enhanced = fuseImages (sobel, image, null);
        sobel = null;
    }
    
    @Override
    public void paint (Graphics g) {
        super.paint(g);

        // When no image is selected, for example after showEnhanced with no image set, the
        // background is filled instead.
        RenderedImage img = showEnhanced ? enhanced : image;
        getBounds();
        Graphics2D g2 = (Graphics2D)g;

        if (img != null) {
            // A 300-pixel image in a 500-pixel panel is drawn from x 100; in a smaller panel the
            // offset goes negative and both sides are clipped evenly.
            tx.setToTranslation((getWidth()-img.getWidth())/2.,
                                (getHeight()-img.getHeight())/2.);
            g2.drawRenderedImage(img, tx);
        }
        else {
            g2.setPaint(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Constructing it registers it on the panel as both mouse and motion listener, so no separate
     * registration is needed.
     */
    static class MoveHandler extends MouseAdapter 
        implements MouseMotionListener {
        /**
         * Set on press, which Swing delivers before any drag, and cleared on release.
         */
        private Point prev = null;
        private ImagePanel panel;
        private Point start = null;
        
        public MoveHandler (ImagePanel panel) {
            this.panel = panel;
            panel.addMouseListener(this);
            panel.addMouseMotionListener(this);
        }
        
        public void mousePressed (MouseEvent evt) {
            prev = evt.getPoint();
            start = prev;
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }

        public void mouseMoved (MouseEvent e) {
        }
        
        /**
         * Scrolls toward the drag by passing scrollRectToVisible a rectangle at the pointer, twice
         * the movement since the last event. Moving from (40,40) to (50,45) asks for a 20 by 10
         * rectangle at (50,45).
         */
        public void mouseDragged (MouseEvent evt) {
            Point curr = evt.getPoint();

            int offx = curr.x - prev.x;
            int offy = curr.y - prev.y;
            prev = curr;

            panel.scrollRectToVisible(new Rectangle
                (evt.getX(), evt.getY(), 2*offx, 2*offy));

            panel.repaint();
        }
        
        public void mouseReleased (MouseEvent evt) {
            prev = null;
            panel.setCursor(Cursor.getDefaultCursor());
        }
    }

    MouseMotionListener doScrollRectToVisible = new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                JPanel pane = (JPanel)e.getSource();
                Container c = pane.getParent();
                for(; c != null && !(c instanceof JScrollPane); 
                    c = c.getParent());
                if (c != null) {
                    JScrollPane sp = (JScrollPane)c;
                }
            }
        };
    
    /**
     * Packs channels of two or three same-sized images into one ARGB image; differing sizes throw
     * IllegalArgumentException.
     */
    static BufferedImage fuseImages (BufferedImage r, BufferedImage g, 
                                     BufferedImage b) {
        if (r.getWidth() != g.getWidth()
            || r.getHeight() != g.getHeight()) {
            throw new IllegalArgumentException 
                ("Images are not of the same dimension");
        }

        if (b != null 
            && (b.getWidth() != r.getWidth()
                || b.getHeight() != r.getHeight())) {
            throw new IllegalArgumentException
                ("Images are not of the same dimension");
        }

        int w = r.getWidth();
        int h = r.getHeight();
        BufferedImage fused = new BufferedImage
            (w, h, BufferedImage.TYPE_INT_ARGB);
        if (b != null) {
            for (int x = 0; x < w; ++x) {
                for (int y = 0; y < h; ++y) {
                    // Each mask keeps alpha plus one color byte: red from r, green from g, blue
                    // from b. Gray 0x80 in r and 0x40 in g give 0xFF800000 and 0xFF004000, ORed to
                    // 0xFF804000.
                    int o = r.getRGB(x, y) & ~0xffff;
                    int p = g.getRGB(x, y) & ~0xff00ff;
                    int q = b.getRGB(x, y) & ~0xffff00;
                    fused.setRGB(x, y, o | p | q);
                }
            }
        }
        else {
            for (int x = 0; x < w; ++x) {
                for (int y = 0; y < h; ++y) {
                    // Same masks without a blue source, so blue is 0.
                    int p = r.getRGB(x, y) & ~0xffff;
                    int q = g.getRGB(x, y) & ~0xff00ff;
                    fused.setRGB(x, y, p | q);
                }
            }
        }

        return fused;
    }
}
