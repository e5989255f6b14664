/*
 * Draws chemical structures as images in grid or table cells. The get...RendererComponent methods
 * only record the value and selection state. paintComponent fills the background and asks getImage
 * for a picture. getImage turns the value into a Molecule: it parses strings through getMol,
 * caches the parsed molecule on Compound and Fragment entities, and builds highlighted
 * substructure or MCS results. It then reuses an image from a static cache or draws a new one at
 * the cell's size. main builds a demo grid with this renderer, the editor and an annotator, and
 * loads molecules on a timer thread.
 */
package tripod.ui.base;

import chemaxon.formats.MolImporter;
import chemaxon.marvin.MolPrinter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.Cache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.border.DropShadowBorder;

import tripod.core.Compound;
import tripod.core.Fragment;

public class MolCellRenderer extends JPanel
    implements GridCellRenderer, TableCellRenderer {

    static private final Logger logger = Logger.getLogger
        (MolCellRenderer.class.getName());

    static private Border BORDER = BorderFactory.createCompoundBorder
        (new DropShadowBorder (), 
         BorderFactory.createLineBorder(Color.blue));
    /**
     * Shared molecule that getMol returns for a null string, so a missing structure still draws as
     * an empty picture.
     */
    static private final Molecule EMPTY_MOLECULE = new Molecule ();

    private MolPrinter molRenderer;
    /**
     * Single parser reused by every getMol call on this renderer.
     */
    private MolHandler mhandler = new MolHandler ();

    /**
     * Cell state recorded by the last get...RendererComponent call and read later by
     * paintComponent.
     */
    protected Object value;
    protected boolean selected;
    protected int cell;
    protected int row; // if used in JTable
    protected int column; // if used in JTable
    
    /**
     * Static, so images are shared by all renderer instances; the key is the molecule object that
     * getImage resolves.
     */
    private static Cache<Object, Image> cache =
        new Cache<Object, Image> ();

    public MolCellRenderer () {
        setOpaque(false);
        setBackground(Color.white);
        molRenderer = new MolPrinter ();
        molRenderer.setAtomsize(0.55);
        // Fully transparent background, so the fill done in paintComponent shows through the
        // structure image.
        molRenderer.setBackgroundColor(new Color (255, 255, 255, 0));
        molRenderer.setDispopts(1, 3);
        molRenderer.setDispopts(molRenderer.getDispopts()
                                  & ~0x1000);
    }

    public MolPrinter getMolPrinter () { return molRenderer; }
    public void setMolPrinter (MolPrinter renderer) {
        molRenderer = renderer;
    }

    // GridCellRenderer
    public Component getGridCellRendererComponent 
        (Grid grid, Object value, boolean selected, int cell) {

        // Nothing is drawn here; painting happens later, in paintComponent, with the stored value.
        this.value = value;
        this.selected = selected;
        this.cell = cell;

        return this;
    }

    public static void clearCache () { cache.clear(); }

    // TableCellRenderer
    public Component getTableCellRendererComponent 
        (JTable table, Object value, boolean selected, boolean focus,
         int row, int column) {

        this.value = value;
        this.selected = selected;
        this.row = row;
        this.column = column;

        // Only the table path sets the background; grid cells keep whatever background was last
        // set.
        setBackground(selected ? table.getSelectionBackground () 
                      : table.getBackground());

        return this;
    }

    @Override
    protected void paintComponent (Graphics g) {
        // A null value paints nothing, not even the background.
        if (value == null)
            return;

        Graphics2D g2d = (Graphics2D)g;
        // getBounds is in parent coordinates; the origin is reset to 0,0 because painting is local
        // to this component.
        Rectangle rect = getBounds();
        rect.y = 0;
        rect.x = 0;

        g2d.setPaint(getBackground());
        g2d.fillRect(rect.x, rect.y, rect.width, rect.height);

        Image img = getImage (g, value, rect);
        if (img != null)
            g.drawImage(img, 0, 0, null);
    }

    /**
     * Resolves v to a Molecule, then to an image. For a Compound without a cached ExtObj, the
     * first SubQueryResult wins, then MCSQueryResult (via showMCSResults), then the Standardized
     * string; the result is stored with setExtObj so later paints skip parsing.
     */
    protected Image getImage (Graphics g, Object v, Rectangle rect) {
        Class clazz = v.getClass();

        if (Molecule.class.isAssignableFrom(clazz)) {
            molRenderer.setMol((Molecule)v);
        }
        else if (Compound.class.isAssignableFrom(clazz)) {
            Compound cmpd = (Compound)v;
            if (cmpd.getExtObj() == null) {
                String[] subq = cmpd.get(Compound.SubQueryResult, new String[0]);
                if (subq != null && subq.length > 0) {
                    cmpd.setExtObj(getMol (subq[0]));
                }
                else if ((subq = cmpd.get(Compound.MCSQueryResult,
                                          new String[0])) != null
                         && subq.length > 0) {
                    showMCSResults (cmpd, subq);
                }
                else {
                    cmpd.setExtObj(getMol ((String)cmpd.get
                                           (Compound.Standardized)));
                }
            }
            v = cmpd.getExtObj();
        }
        else if (Fragment.class.isAssignableFrom(clazz)) {
            Fragment frag = (Fragment)v;
            if (frag.getExtObj() == null) {
                frag.setExtObj(getMol ((String)frag.get("FragmentStructure")));
            }
            // Fragments are parsed from "FragmentStructure" once, and the molecule is then read
            // back from the entity.
            v = frag.get(Fragment.ExtObj);
        }
        else {
            // Other values are parsed from their string form on every paint, so the cache key is a
            // fresh molecule each time.
            v = getMol (v.toString());
        }

        // A cached image is dropped if its size differs from the cell; e.g. an image drawn at
        // 80x80 is redrawn and replaced once the cell becomes 100x100.
        Image img = cache.get(v);
        // check if the rectangular dimension matches that of the molecular 
        //  image
        if (img != null && (img.getWidth(null) != rect.width 
                            || img.getHeight(null) != rect.height)) {
            img = null;
        }

        if (img == null && v != null) {
            img = createImage (g, (Molecule)v, rect);
            cache.put(v, img);
        }
        return img;
    }

    /**
     * The image is exactly the cell size, and the scale is 90% of the largest scale that fits,
     * which leaves a margin around the structure.
     */
    Image createImage (Graphics g, Molecule mol, Rectangle rect) {
        // monochrome when atom or bond sets are highlighted, cpk otherwise
        molRenderer.setColorScheme(mol.hasAtomSet() || mol.hasBondSet()
                                   ? "mono" : "cpk");
        molRenderer.setMol(mol);
            
        BufferedImage bim = ((Graphics2D)g).getDeviceConfiguration()
            .createCompatibleImage(rect.width, rect.height,
                                   BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g2 = bim.createGraphics();
        g2.setRenderingHint
            (RenderingHints.KEY_RENDERING, 
             RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint
            (RenderingHints.KEY_ANTIALIASING,
             RenderingHints.VALUE_ANTIALIAS_ON);
            
        molRenderer.setScale(molRenderer.maxScale(rect)*0.9);
        molRenderer.paint(g2, rect);
        g2.dispose();
        
        return bim;
        
    }

    /**
     * Colours the Standardized target molecule by MCS hits. The query bond table comes from the
     * first result whose QUERY property parses; until then btab stays null and no bonds are
     * marked. Each AMAP token after the first has the form "q:t". For example, "3:7" gives target
     * atom index 6 set sequence seq and map 3.
     */
    void showMCSResults (Compound cmpd, String[] mcs) {
        Molecule target = getMol ((String)cmpd.get(Compound.Standardized));
        int[][] btab = null;
        int seq = 1;
        for (String result : mcs) {
            Molecule m = getMol (result);
            if (btab == null) {
                // collect bond matrix from query molecule
                try {
                    MolHandler mh = new MolHandler (m.getProperty("QUERY"));
                    btab = mh.getMolecule().getBtab();
                }
                catch (Exception ex) {
                    logger.warning("Bogus QUERY molecule: "
                                   +m.getProperty("QUERY"));
                }
            }

            String amap = m.getProperty("AMAP");
            if (amap != null) {
                String[] maps = amap.split("\\s");
                for (int j = 1; j < maps.length; ++j) {
                    String[] v = maps[j].split(":");
                    if (v.length == 2) {
                        MolAtom a = target.getAtom
                                (Integer.parseInt(v[1])-1);
                        a.setSetSeq(seq);
                        a.setAtomMap(Integer.parseInt(v[0]));
                    }
                }

                // mark bonds between mapped atoms that have no
                // corresponding bond in the query's bond table
                for (MolBond bond : target.getBondArray()) {
                    MolAtom a = bond.getAtom1();
                    MolAtom b = bond.getAtom2();
                    int j = a.getAtomMap(), k = b.getAtomMap();
                    if (j != 0 && k != 0 && btab != null) {
                        if (btab[j-1][k-1] < 0) {
                            a.setAttach(1);
                            b.setAttach(1);
                        }
                    }
                }

                // Maps are cleared after each result, so bonds are never matched against a
                // previous result's mapping.
                for (MolAtom a : target.getAtomArray()) {
                    a.setAtomMap(0);
                }
            }
            else {
                logger.warning("MCS result doesn't contain AMAP property");
            }
            // The sequence runs 1 to 62 and then wraps: ++seq turns 62 into 63, and 63 % 63 gives
            // 0.
            ++seq; seq %= 63; // to avoid up to 64 set colors
        }

        // The annotated target becomes the compound's cached molecule, so getImage draws the
        // highlighted version.
        cmpd.setExtObj(target);
    }

    /**
     * Parses v with the shared handler and lays out 2D coordinates when the molecule has fewer
     * than two dimensions. Atoms with a positive map get set sequence 3 and the map is cleared, so
     * numbers are not drawn. If the handler throws during parsing, the error is logged and null is
     * returned.
     */
    protected Molecule getMol (String v) {
        Molecule mol = null;
        if (v == null) {
            mol = EMPTY_MOLECULE;
        }
        else {
            try {
                mhandler.setMolecule(v);
                mol = mhandler.getMolecule();
                if (mol.getDim() < 2) {
                    mol.clean(2, null);
                }
                // clears atom map code from output display
                for (MolAtom a : mol.getAtomArray()) {
                    if (a.getAtomMap() > 0) {
                        a.setSetSeq(3);
                    }
                    a.setAtomMap(0);
                }
            }
            catch (Exception ex) {
                logger.log
                    (Level.SEVERE, "Can't parse Molecule "+v, ex);
            }
        }
        return mol;
    }

    /**
     * Reads molecules until the importer returns null; each is dearomatized and passed through
     * hydrogenize(false) before being added to the grid.
     */
    protected static void doImport (MolImporter mi, Grid grid)
        throws Exception {

        for (Molecule m; (m = mi.read()) != null; ) {
            m.dearomatize();
            m.hydrogenize(false);
            grid.addValue(m);
        }
    }

    /**
     * unit test
     */
    public static void main (final String[] argv) throws Exception {
        // Demo: cell size 80 matches the slider's initial value, and the slider ranges over 50 to
        // 150.
        final Grid grid = new Grid ();
        grid.setHgap(20);
        grid.setVgap(10);
        grid.setCellSize(80);
        grid.setCellRenderer(new MolCellRenderer ());
        grid.setCellEditor(new MolCellEditor ());
        // The annotator casts values to Molecule, which holds because doImport adds only Molecule
        // objects; badges show 1-based cell numbers.
        grid.setCellAnnotator(new GridCellAnnotator () {
                /**
                 * implementation of GridCellAnnotator
                 */
                public String getGridCellAnnotation 
                    (Grid grid, Object value, int cell) {
                    return ((Molecule)value).getName();
                }

                public String getGridCellBadgeAnnotation
                    (Grid grid, Object value, int cell) {
                    return String.valueOf(cell+1);
                }
                    
            });

        JPanel pane = new JPanel (new BorderLayout (0, 5));
        pane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pane.add(new JScrollPane (grid));

        // slider for to adjust size of grid cell
        JPanel sliderPane = new JPanel (new BorderLayout ());
        pane.add(sliderPane, BorderLayout.NORTH); 

        final JSlider slider = new JSlider (50, 150, 80);
        slider.addChangeListener(new ChangeListener () {
                public void stateChanged (ChangeEvent e) {
                    final JSlider s = (JSlider)e.getSource();
                    // The resize is posted to the event thread rather than applied inside the
                    // listener.
                    SwingUtilities.invokeLater
                        (new Runnable () {
                                public void run () {
                                    grid.setCellSize(s.getValue());
                                }
                            });
                }
            });
        sliderPane.add(slider, BorderLayout.EAST);

        JFrame f = new JFrame ();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(pane);
        f.setSize(200, 200);
        f.pack();
        f.setVisible(true);

        //importing molecules
        TimerTask task = new TimerTask () {
                @Override public void run () {
                    try {
                        // With no arguments, molecules are read from standard input; otherwise
                        // each argument is opened as a file.
                        if (argv.length == 0) {
                            System.err.println("** reading from stding");
                            doImport (new MolImporter (System.in), grid);
                        }
                        else {
                            for (String a : argv) {
                                MolImporter mi = new MolImporter (new FileInputStream (a));
                                try {
                                    doImport (mi, grid);
                                }
                                finally {
                                    // Each importer is closed even if reading that file fails.
                                    mi.close();
                                }
                            }
                        }

                        SwingUtilities.invokeLater
                            (new Runnable () {
                                    public void run () {
                                        grid.repaint();
                                    }
                                });
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

        (new Timer ()).schedule(task, 0l);
    }
}
