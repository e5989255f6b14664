/*
 * Drives a MultiMCSTool inside a visible frame through its LoadTask, then checks the grids, the
 * frame title and the error dialogs that a load ends in. setUp builds the frame on the event
 * thread before each test, and tearDown disposes every window afterwards. load sets the spinner,
 * starts a LoadTask on the event thread and returns it, so a test can block on get(). find, count
 * and errorDialog read results back from the component tree; the waits poll up to 600 times, 100
 * ms apart.
 */
package tripod.tools;

import static org.junit.Assert.*;

import chemaxon.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tripod.ui.base.Grid;

public class MultiMCSToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    JFrame frame;
    MultiMCSTool tool;

    @Before
    public void setUp() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            tool = new MultiMCSTool();
            frame.add(tool);
            frame.setSize(800, 500);
            frame.setVisible(true);
        });
    }

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * Collects c and each descendant that is an instance of type into found, depth first with a
     * parent before its children, and returns found so calls can be chained.
     */
    static <T> List<T> find(Component c, Class<T> type, List<T> found) {
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) find(k, type, found);
        return found;
    }

    /**
     * Reads indexes 0, 1, 2, … until a value is null or the grid throws IndexOutOfBoundsException.
     * With four molecules it reads 0 to 3, fails at 4 and returns 4.
     */
    static int count(Grid grid) {
        int n = 0;
        try {
            while (grid.getValueAt(n) != null) n++;
        } catch (IndexOutOfBoundsException e) {
            // past the last value
        }
        return n;
    }

    MultiMCSTool.LoadTask load(Object input, int coverage) throws Exception {
        // A one-element array lets the lambda that runs on the event thread hand the task back
        // out, because a lambda can only capture effectively final locals.
        MultiMCSTool.LoadTask[] task = {null};
        SwingUtilities.invokeAndWait(() -> {
            // Only the first JSpinner in the tool is set, so the test depends on that spinner
            // being the one the load reads.
            find(tool, JSpinner.class, new ArrayList<>()).get(0).setValue(coverage);
            // LoadTask is an inner class, so it is created on this tool instance.
            task[0] = tool.new LoadTask(input);
            task[0].execute();
        });
        return task[0];
    }

    /**
     * The message of the error dialog that the load ends in; the dialog is closed.
     */
    static String errorDialog() throws Exception {
        // Waits about a minute in all and returns null if no dialog shows in that time.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    String message = (String) find(w, JOptionPane.class, new ArrayList<>()).get(0).getMessage();
                    // Disposing on the event thread closes the dialog, so a later call only finds
                    // the next load's dialog.
                    SwingUtilities.invokeAndWait(w::dispose);
                    return message;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void loadsSearchesAndFiltersBySelectedCore() throws Exception {
        File file = tmp.newFile("set.smi");
        Files.writeString(file.toPath(), "c1ccccc1CCN A\nc1ccccc1CCO B\nc1ccccc1CC(=O)O C\nC1CCCCC1 D\n");
        // get() blocks until the background load finishes, and the load must return null. Three of
        // the four SMILES share a benzene ring with a chain, and D does not.
        assertNull(load(file, 75).get());
        List<Grid> grids = find(tool, Grid.class, new ArrayList<>());
        // The grids come out in component-tree order: molecules first, cores second.
        Grid molgrid = grids.get(0), mcsgrid = grids.get(1);
        // done() adds the cores on the event thread after the search
        for (int i = 0; i < 600 && count(mcsgrid) == 0; i++) Thread.sleep(100);
        assertEquals("NCGC Multiple MCS: set.smi (4 total)", frame.getTitle());
        assertEquals(4, count(molgrid));
        assertEquals(1, count(mcsgrid));

        // A plain press at (50,50) selects the one core cell. The molecule grid then shows only
        // the three matches, and A gets an atom set marking the core.
        SwingUtilities.invokeAndWait(() -> mcsgrid.dispatchEvent(new MouseEvent
            (mcsgrid, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON1)));
        assertEquals(3, count(molgrid));
        Molecule a = (Molecule) molgrid.getValueAt(0);
        assertEquals("A", a.getName());
        assertTrue(a.hasAtomSet());

        // A ctrl-press on the same core deselects it. All four molecules come back and A's atom
        // set is cleared.
        SwingUtilities.invokeAndWait(() -> mcsgrid.dispatchEvent(new MouseEvent
            (mcsgrid, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK,
             50, 50, 1, false, MouseEvent.BUTTON1)));
        assertEquals(4, count(molgrid));
        assertFalse(a.hasAtomSet());
    }

    @Test
    public void unreadableAndEmptyFilesEndInTheErrorDialog() throws Exception {
        // The file does not exist, and the dialog message must name it.
        load(new File(tmp.getRoot(), "missing.smi"), 10);
        assertTrue(errorDialog().contains("missing.smi"));
        // An empty file gives the generic failure message instead.
        load(tmp.newFile("empty.smi"), 10);
        assertEquals("Multiple MCS search fails!", errorDialog());
    }
}
