/*
 * Tests MolCellRenderer and MolCellEditor: main opening a grid of molecules from a file or from
 * standard input, the renderer and editor inside a JTable, and highlighting of MCS results on a
 * compound. open polls for the frames that main shows and reads the values of the newest grid.
 * Frames it finds are kept in frames, so tearDown disposes them on the event thread. compound
 * builds a compound as a dynamic proxy over a map, and mcs builds the SDF text of a query molecule
 * carrying QUERY and AMAP properties.
 */
package tripod.ui.base;

import static org.junit.Assert.*;

import chemaxon.formats.MolImporter;
import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.CdkBridge;
import chemaxon.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObject;

import tripod.core.Compound;

public class MolCellRendererTest {
    List<Frame> frames = new ArrayList<>();

    @After public void tearDown () throws Throwable {
        GridTest.edt(() -> frames.forEach(Frame::dispose));
    }

    /**
     * Searches depth first and returns c itself or the first matching descendant, or null if none
     * matches.
     */
    static <T> T find (Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component x : ((Container)c).getComponents()) {
                T t = find(x, type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Runs MolCellRenderer.main and returns the values of its new grid once it has n. */
    List<Object> open (int n, String... argv) throws Exception {
        // Frames that existed before main are left out of the search.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        MolCellRenderer.main(argv);
        List<Object> values = new ArrayList<>();
        // Polls every 100 ms, up to 600 times, until the grid holds at least n values. Fewer
        // values are returned if the time runs out.
        for (int t = 0; t < 600 && values.size() < n; ++t) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                values.clear();
                for (Frame f : Frame.getFrames())
                    if (!before.contains(f) && f.isShowing() && !frames.contains(f))
                        frames.add(f);
                // Looks only at the newest tracked frame. values is refilled from scratch on each
                // poll.
                Grid g = frames.isEmpty() ? null : find(frames.get(frames.size()-1), Grid.class);
                try {
                    // Reading past the last value throws IndexOutOfBoundsException, which is
                    // caught below and ends the loop.
                    while (g != null)
                        values.add(g.getValueAt(values.size()));
                }
                catch (IndexOutOfBoundsException e) {
                }
            });
        }
        return values;
    }

    @Test public void mainShowsAResizableGridOfNamedNumberedMolecules () throws Throwable {
        File f = File.createTempFile("mols", ".smi");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "CCO ethanol\nc1ccccc1O phenol\n");
        // The file path is passed as main's only argument.
        List<Object> mols = open(2, f.getPath());
        assertEquals(2, mols.size());
        Grid grid = find(frames.get(0), Grid.class);
        // The annotator has no getter, so it is read by reflection.
        Field field = Grid.class.getDeclaredField("annotator");
        field.setAccessible(true);
        GridCellAnnotator a = (GridCellAnnotator)field.get(grid);
        // The annotation is the molecule's name, and the badge is its 1-based position: index 1
        // gives "2".
        assertEquals("phenol", a.getGridCellAnnotation(grid, mols.get(1), 1));
        assertEquals("2", a.getGridCellBadgeAnnotation(grid, mols.get(1), 1));
        // Phenol has seven heavy atoms, six ring carbons and the oxygen, so hydrogens are
        // implicit.
        assertEquals(7, ((Molecule)mols.get(1)).getAtomCount());

        // The slider drives the cell size. The grid is polled because the change may reach it
        // later.
        GridTest.edt(() -> find(frames.get(0), JSlider.class).setValue(120));
        for (int t = 0; t < 600 && grid.getCellSize() != 120; ++t)
            Thread.sleep(100);
        assertEquals(120, grid.getCellSize());

        InputStream in = System.in;
        // Without arguments, main reads molecules from standard input. The finally block restores
        // System.in even if open fails.
        System.setIn(new ByteArrayInputStream("CCN ethylamine\n".getBytes()));
        try {
            mols = open(1);
        }
        finally {
            System.setIn(in);
        }
        assertEquals(1, mols.size());
        assertEquals("ethylamine", ((Molecule)mols.get(0)).getName());
    }

    /**
     * Paints c into a w×h image and counts the pixels that differ from c's background colour.
     */
    static int inked (Component c, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        c.setBounds(0, 0, w, h);
        c.paint(img.createGraphics());
        int n = 0;
        for (int x = 0; x < w; ++x)
            for (int y = 0; y < h; ++y)
                n += img.getRGB(x, y) != c.getBackground().getRGB() ? 1 : 0;
        return n;
    }

    @Test public void rendererAndEditorServeATable () throws Throwable {
        Molecule phenol = MolImporter.importMol("c1ccccc1O");
        GridTest.edt(() -> {
            // Row 0 holds a Molecule and row 1 a SMILES string.
            JTable t = new JTable(new DefaultTableModel
                                  (new Object[][] {{phenol}, {"CCO"}}, new Object[] {"mol"}));
            MolCellRenderer r = new MolCellRenderer();
            MolCellEditor e = new MolCellEditor();
            t.setDefaultRenderer(Object.class, r);
            t.setDefaultEditor(Object.class, e);
            t.setRowHeight(80);
            t.setSize(100, 160);
            // Row 1 is selected, so it must render with the selection background.
            t.setRowSelectionInterval(1, 1);
            for (int row = 0; row < 2; ++row) {
                Component c = t.prepareRenderer(t.getCellRenderer(row, 0), row, 0);
                // The renderer returns itself as the component to paint.
                assertSame(r, c);
                assertEquals(row == 1 ? t.getSelectionBackground() : t.getBackground(),
                             c.getBackground());
                // More than 50 changed pixels shows that a structure was drawn.
                assertTrue(inked(c, 100, 80) > 50);
            }
            assertTrue(t.editCellAt(0, 0));
            // The editor component contains the editor's own MViewPane.
            assertSame(e.getMView(), find(t.getEditorComponent(), MViewPane.class));
            assertEquals(7, e.getMView().getM(0).getAtomCount());
            assertTrue(t.getCellEditor().stopCellEditing());
            // Stopping the edit leaves the same Molecule instance in the cell.
            assertSame(phenol, t.getValueAt(0, 0));
            assertTrue(t.editCellAt(1, 0));
            // The string "CCO" is loaded into the viewer as three atoms, but the cell keeps the
            // string.
            assertEquals(3, e.getMView().getM(0).getAtomCount());
            assertTrue(t.getCellEditor().stopCellEditing());
            assertEquals("CCO", t.getValueAt(1, 0));
        });
    }

    /** A compound over a map of fields; only get and the external object do anything. */
    static Compound compound (Map<String, Object> f) {
        return (Compound)Proxy.newProxyInstance
            (Compound.class.getClassLoader(), new Class<?>[] {Compound.class}, (p, m, a) -> {
                switch (m.getName()) {
                // A two-argument get returns the second argument when the key is absent.
                case "get": return a.length == 2 ? f.getOrDefault(a[0], a[1]) : f.get(a[0]);
                // The external object is kept in the same map under "ExtObj".
                case "setExtObj": return f.put("ExtObj", a[0]);
                case "getExtObj": return f.get("ExtObj");
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: return null;
                }
            });
    }

    static String mcs (String query, String amap) throws Exception {
        Molecule m = MolImporter.importMol(query);
        m.setProperty("QUERY", query);
        m.setProperty("AMAP", amap);
        return m.toFormat("sdf");
    }

    @Test public void mcsResultsAreHighlighted () throws Exception {
        Map<String, Object> f = new HashMap<>();
        f.put(Compound.Standardized, "C1CCCCC1C");
        // a chain of six mapped on the ring, then the methyl alone
        f.put(Compound.MCSQueryResult, new String[] {
                mcs("CCCCCC", "6 1:1 2:2 3:3 4:4 5:5 6:6"), mcs("C", "1 1:7")});
        Compound c = compound(f);
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        // Rendering the compound leaves a molecule with atom sets as its external object.
        assertNotNull(new MolCellRenderer().getImage(img.createGraphics(), c,
                                                     new Rectangle(100, 100)));
        Molecule t = (Molecule)c.getExtObj();
        assertTrue(t.hasAtomSet());
        IAtomContainer ac = CdkBridge.toCdk(t);
        Map<Integer, List<IChemObject>> sets = CdkBridge.highlights(t, ac);
        // There is one highlight set per MCS result, keyed 1 and 2.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(sets.keySet()));
        // The second set holds only atom 6, the methyl.
        assertEquals(Arrays.asList(ac.getAtom(6)), sets.get(1 + 1));
        // the ring atoms, and the ring bonds but the one the chain lacks, whose ends are
        // attach points and so not drawn as matched
        List<IChemObject> one = sets.get(1);
        // Eleven objects: the six ring atoms and five of the six ring bonds.
        assertEquals(11, one.size());
        for (int i = 0; i < 6; ++i)
            assertTrue(one.contains(ac.getAtom(i)));
        assertFalse(one.contains(ac.getBond(ac.getAtom(0), ac.getAtom(5))));
        // After rendering, no atom keeps an atom-map number.
        for (int i = 0; i < t.getAtomCount(); ++i)
            assertEquals(0, t.getAtom(i).getAtomMap());
    }
}
