/*
 * Exercises Grid in a visible scrolled frame: adding values, following a Glazed Lists source
 * through filtering, click selection with Ctrl and Shift, clearing, and the cell editor that
 * follows the mouse. setUp fixes 50-pixel cells with 10-pixel gaps, so cell can compute any cell's
 * rectangle. It also installs a renderer that logs every value drawn into painted, and a listener
 * that counts selection events in events. edt is reused by the other test classes to run checks on
 * the event thread and rethrow their failures.
 */
package tripod.ui.base;

import static org.junit.Assert.*;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GridTest {
    /**
     * These must match what setUp gives the grid, because cell computes positions from them.
     */
    static final int SIZE = 50, GAP = 10;
    Grid grid;
    JFrame frame;
    List<Object> painted = new ArrayList<>();
    int events;

    static void edt (Runnable r) throws Throwable {
        try { SwingUtilities.invokeAndWait(r); }
        catch (InvocationTargetException e) { throw e.getCause(); }
    }

    @Before public void setUp () throws Throwable {
        edt(() -> {
            grid = new Grid();
            grid.setCellSize(SIZE);
            grid.setHgap(GAP);
            grid.setVgap(GAP);
            grid.setCellRenderer((g, v, sel, i) -> {
                painted.add(v);
                return new JLabel(String.valueOf(v));
            });
            grid.addListSelectionListener(e -> ++events);
            frame = new JFrame();
            frame.add(new JScrollPane(grid));
            // cell works out the column count as (width − 10) / 60. Any grid width from 190 to 249
            // gives three columns.
            frame.setSize(240, 300); // three columns
            frame.setVisible(true);
        });
    }

    @After public void tearDown () throws Throwable {
        edt(() -> frame.dispose());
    }

    /** The values the renderer draws when the whole grid is painted. */
    List<Object> shown () {
        // painted is cleared first, so the result holds only the values drawn by this paint into
        // an offscreen image.
        painted.clear();
        grid.paint(new BufferedImage(grid.getWidth(), grid.getHeight(),
                                     BufferedImage.TYPE_INT_RGB).getGraphics());
        return new ArrayList<>(painted);
    }

    Rectangle cell (int i) {
        // For example, at width 220 there are (220 − 10) / 60 = 3 columns. Cell 4 is then at x =
        // 10 + 1·60 = 70 and y = 10 + 1·60 = 70.
        int cols = (grid.getWidth() - GAP) / (SIZE + GAP);
        return new Rectangle(GAP + (i % cols)*(SIZE + GAP),
                             GAP + (i / cols)*(SIZE + GAP), SIZE, SIZE);
    }

    void mouse (int id, int x, int y, int mods) {
        grid.dispatchEvent(new MouseEvent(grid, id, 0, mods, x, y, 1, false,
                                          MouseEvent.BUTTON1));
    }

    /** Clicks cell i with the modifiers and checks the selection that results. */
    void click (int i, int mods, int... selected) {
        // The event count is taken before the click, so the click must raise at least one
        // selection event.
        int before = events;
        Rectangle r = cell(i);
        // Only the press carries the button-down mask; the release and click carry just the
        // modifiers.
        mouse(MouseEvent.MOUSE_PRESSED, r.x + 5, r.y + 5,
              mods | InputEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, r.x + 5, r.y + 5, mods);
        mouse(MouseEvent.MOUSE_CLICKED, r.x + 5, r.y + 5, mods);
        assertArrayEquals(selected, grid.getSelectedCells());
        assertTrue("selection event", events > before);
    }

    @Test public void showsAddedValuesAndFollowsItsListSource () throws Throwable {
        grid.addValue("a"); // off the event thread
        grid.addValue("b");
        edt(() -> {
            assertEquals(Arrays.asList("a", "b"), shown());
            // The grid is as wide as its viewport.
            assertEquals(grid.getParent().getWidth(), grid.getWidth());

            EventList<String> base = GlazedLists.eventListOf("x", "yy", "zz", "w");
            FilterList<String> list = new FilterList<>(base);
            // Once a source is set, addValue writes into it. The filter list passes "vv" through
            // to base at index 4.
            grid.setListSource(list);
            grid.addValue("vv");
            assertEquals("vv", base.get(4));
            click(2, 0, 2); // "zz"
            list.setMatcher(s -> s.length() == 2);
            // The matcher keeps two-letter strings: yy, zz and vv. The selection follows zz from
            // index 2 to index 1.
            assertEquals(Arrays.asList("yy", "zz", "vv"), shown());
            assertEquals("zz", grid.getValueAt(1));
            assertArrayEquals(new int[] {1}, grid.getSelectedCells());
            list.setMatcher(null);
            // A null matcher shows all five values again.
            assertEquals(5, shown().size());
        });
    }

    @Test public void clickCtrlClickAndShiftClickSelect () throws Throwable {
        edt(() -> {
            for (String s : "a b c d e f g".split(" "))
                grid.addValue(s);
            // A plain click on 1 selects {1}. Ctrl on 4 adds it, giving {1,4}. Shift on 6 selects
            // 4 to 6 and drops 1. Ctrl on 5 toggles it off, giving {4,6}. A plain click on 2 gives
            // {2}.
            click(1, 0, 1);
            click(4, InputEvent.CTRL_DOWN_MASK, 1, 4);
            click(6, InputEvent.SHIFT_DOWN_MASK, 4, 5, 6);
            click(5, InputEvent.CTRL_DOWN_MASK, 4, 6);
            click(2, 0, 2);
            // a plain click between the cells clears the selection
            mouse(MouseEvent.MOUSE_PRESSED, GAP/2, GAP/2, InputEvent.BUTTON1_DOWN_MASK);
            assertEquals(0, grid.getSelectedCells().length);
        });
    }

    @Test public void clearEmptiesTheSourceAndReportsTheSelection () throws Throwable {
        edt(() -> {
            EventList<String> list = GlazedLists.eventListOf("a", "b");
            grid.setListSource(list);
            click(1, 0, 1);
            List<Integer> seen = new ArrayList<>();
            // This listener is added after the click, so it records only the events from clear;
            // the first of them must report no selection.
            grid.addListSelectionListener(e -> seen.add(grid.getSelectedCells().length));
            grid.clear();
            assertTrue(list.isEmpty());
            assertEquals(Arrays.asList(0), seen.subList(0, 1));
        });
    }

    /**
     * A minimal editor whose component is a label showing the cell value. While busy is set,
     * stopCellEditing refuses.
     */
    static class Editor extends AbstractCellEditor implements GridCellEditor {
        JLabel label = new JLabel();
        boolean busy;
        public java.awt.Component getGridCellEditorComponent
            (Grid g, Object v, boolean sel, int i) {
            label.setText((String)v);
            return label;
        }
        public Object getCellEditorValue () { return label.getText(); }
        @Override public boolean stopCellEditing () {
            return !busy && super.stopCellEditing();
        }
    }

    /**
     * Returns null if the editor label is not inside the grid, otherwise its bounds in grid
     * coordinates.
     */
    Rectangle editorBounds (Editor ed) {
        if (!SwingUtilities.isDescendingFrom(ed.label, grid))
            return null;
        return SwingUtilities.convertRectangle
            (ed.label.getParent(), ed.label.getBounds(), grid);
    }

    void hover (int i) {
        Rectangle r = cell(i);
        // Moves the mouse to a point 20 pixels inside cell i.
        mouse(MouseEvent.MOUSE_MOVED, r.x + 20, r.y + 20, 0);
    }

    @Test public void editorComponentCoversTheHoveredCell () throws Throwable {
        Editor ed = new Editor();
        edt(() -> {
            for (String s : "a b c d".split(" "))
                grid.addValue(s);
            grid.setCellEditor(ed);
            hover(1);
            // Hovering places the editor exactly over the hovered cell's rectangle.
            assertEquals(cell(1), editorBounds(ed));
            assertEquals("b", ed.label.getText());
            ed.busy = true; // stopCellEditing refuses: the editor stays
            hover(3);
            // Because the editor refused to stop, it stays over cell 1.
            assertEquals(cell(1), editorBounds(ed));
            ed.busy = false;
            hover(3);
            assertEquals(cell(3), editorBounds(ed));
            assertEquals("d", ed.label.getText());
            // Moving into the gap removes the editor. The value stays "d", the same as the
            // editor's value.
            mouse(MouseEvent.MOUSE_MOVED, GAP/2, GAP/2, 0);
            assertNull(editorBounds(ed));
            assertEquals("d", grid.getValueAt(3));
        });
    }

    @Test public void aPressPassedOnInsideTheEditorSelectsOnce () throws Throwable {
        Editor ed = new Editor();
        JLabel inner = new JLabel();
        // The inner label fills the editor label, so the forwarded press lands on a child
        // component.
        ed.label.setLayout(new java.awt.BorderLayout());
        ed.label.add(inner);
        // as MolCellEditor passes each press on to its viewer
        ed.label.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed (MouseEvent e) {
                inner.dispatchEvent(new MouseEvent(inner, e.getID(), e.getWhen(), e.getModifiersEx(),
                                                   e.getX(), e.getY(), 1, false, e.getButton()));
            }
        });
        edt(() -> {
            for (String s : "a b c".split(" "))
                grid.addValue(s);
            grid.setCellEditor(ed);
            click(0, 0, 0);
            hover(2);
            // The ctrl-press over cell 2 also reaches the inner label. The selection must become
            // {0,2}; a second toggle from the forwarded press would remove 2 again.
            ed.label.dispatchEvent(new MouseEvent(ed.label, MouseEvent.MOUSE_PRESSED, 1,
                                                  InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK,
                                                  5, 5, 1, false, MouseEvent.BUTTON1));
            assertArrayEquals(new int[]{0, 2}, grid.getSelectedCells());
        });
    }
}
