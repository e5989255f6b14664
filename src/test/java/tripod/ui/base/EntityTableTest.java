/*
 * Tests EntityTable and EntityTableModel: headers, the header popup that hides and shows columns
 * and clears sorting, sorting by clicking headers, the model's sort columns, padding of uneven
 * columns and rows, row events and column removal. Swing work runs through edt, which unwraps
 * failures on the event thread so that assertion errors reach JUnit as they are. show keeps the
 * frame in a field so tearDown can dispose it. The helpers dispatch synthetic mouse events to the
 * header and read back headers, column values and popup items. The sorting test splits its steps
 * over separate edt calls, so events posted by one step's clicks are handled before the next
 * check.
 */
package tripod.ui.base;

import static org.junit.Assert.*;

import ca.odell.glazedlists.BasicEventList;

import com.explodingpixels.widgets.TableHeaderUtils;
import com.explodingpixels.widgets.TableUtils.SortDirection;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Test;

public class EntityTableTest {
    JFrame frame;

    /**
     * invokeAndWait wraps whatever the runnable throws in InvocationTargetException. Rethrowing
     * the cause makes a failed assertion report as itself.
     */
    static void edt (Runnable r) throws Throwable {
        try { SwingUtilities.invokeAndWait(r); }
        catch (InvocationTargetException e) { throw e.getCause(); }
    }

    @After public void tearDown () throws Throwable {
        edt(() -> { if (frame != null) frame.dispose(); });
    }

    /**
     * Three unsorted rows: name x, z, y with n 3, 1, 2.
     */
    static EntityTableModel model () {
        EntityTableModel m = new EntityTableModel();
        m.addColumn("name", String.class, Arrays.asList("x", "z", "y"));
        m.addColumn("n", Integer.class, Arrays.asList(3, 1, 2));
        return m;
    }

    void show (EntityTable t) {
        frame = new JFrame();
        frame.add(new JScrollPane(t));
        frame.setSize(400, 200);
        frame.setVisible(true);
    }

    /**
     * Reads the values in view order, so the result reflects any sorting.
     */
    static List<Object> column (javax.swing.JTable t, int view) {
        List<Object> l = new ArrayList<>();
        for (int r = 0; r < t.getRowCount(); ++r)
            l.add(t.getValueAt(r, view));
        return l;
    }

    static List<String> headers (EntityTable t) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < t.getColumnCount(); ++i)
            l.add((String)t.getColumnModel().getColumn(i).getHeaderValue());
        return l;
    }

    static JPopupMenu popup (EntityTable t) { return popup(t, MouseEvent.MOUSE_PRESSED); }

    /**
     * Sends a right-button event at (5,5) on the header with popupTrigger set. The menu that opens
     * is taken as the first element of MenuSelectionManager's selected path; if nothing opened,
     * the index fails.
     */
    static JPopupMenu popup (EntityTable t, int id) {
        JTableHeader h = t.getTableHeader();
        h.dispatchEvent(new MouseEvent(h, id, 0,
                                       InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1,
                                       true, MouseEvent.BUTTON3));
        return (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
    }

    static List<String> items (JPopupMenu p) {
        List<String> l = new ArrayList<>();
        for (Component c : p.getComponents())
            if (c instanceof JMenuItem) l.add(((JMenuItem)c).getText());
        return l;
    }

    /**
     * Opens the popup and clicks every item whose text equals item.
     */
    static void choose (EntityTable t, String item) {
        JPopupMenu p = popup(t);
        for (Component c : p.getComponents())
            if (c instanceof JMenuItem && item.equals(((JMenuItem)c).getText()))
                ((JMenuItem)c).doClick();
    }

    /**
     * Sends press, release and click at the middle of the header cell. Only the press carries the
     * button-down mask, as in a real click.
     */
    static void clickHeader (EntityTable t, int view) {
        JTableHeader h = t.getTableHeader();
        Rectangle r = h.getHeaderRect(view);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
                                 MouseEvent.MOUSE_CLICKED})
            h.dispatchEvent(new MouseEvent
                            (h, id, 0, id == MouseEvent.MOUSE_PRESSED
                             ? InputEvent.BUTTON1_DOWN_MASK : 0,
                             r.x + r.width/2, r.y + 5, 1, false, MouseEvent.BUTTON1));
    }

    @Test public void tableOnAModelThatHasColumns () throws Throwable {
        edt(() -> {
            EntityTable t = new EntityTable(model());
            assertEquals(Arrays.asList("name", "n"), headers(t));
            assertTrue(t.getColumnModel().getColumn(1) instanceof EntityTableColumn);
            show(t);
            // The popup lists "Clear sorting" first, then one item per column.
            assertEquals(Arrays.asList("Clear sorting", "name", "n"), items(popup(t)));
            // Closes the first popup so the second call reads a fresh selected path.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            // where the trigger comes with the release
            assertEquals(Arrays.asList("Clear sorting", "name", "n"),
                         items(popup(t, MouseEvent.MOUSE_RELEASED)));
        });
    }

    @Test public void factoryColumnsHidingAndHeaderSorting () throws Throwable {
        EntityTable[] t = new EntityTable[1];
        edt(() -> {
            EntityTableModel m = new EntityTableModel();
            t[0] = new EntityTable(m);
            // The Integer factory is registered before the columns are added, so the n column is
            // built through it.
            t[0].setEntityColumnFactory(Integer.class, (i, tm) -> new EntityTableColumn[] {
                    new EntityTableColumn(i, tm)});
            // The name column holds a null and a repeated x, and n repeats 1, so the checks cover
            // null ordering and ties.
            m.addColumn("name", String.class, Arrays.asList("x", null, "z", "x"));
            m.addColumn("n", Integer.class, Arrays.asList(3, 2, 1, 1));
            assertEquals(Arrays.asList("name", "n"), headers(t[0]));
            show(t[0]);
            // The first click on n sorts it ascending.
            clickHeader(t[0], 1);
        });
        edt(() -> {
            assertEquals(Arrays.asList(1, 1, 2, 3), column(t[0], 1));
            // A second click on the same header reverses it to descending.
            clickHeader(t[0], 1);
        });
        edt(() -> {
            assertEquals(Arrays.asList(3, 2, 1, 1), column(t[0], 1));
            clickHeader(t[0], 0); // by name, the descending n breaking ties
        });
        edt(() -> {
            // Sorted by name ascending, the null comes last. The two x rows keep n in the earlier
            // descending order, so n reads 3, 1, then z's 1 and the null row's 2.
            assertEquals(Arrays.asList("x", "x", "z", null), column(t[0], 0));
            assertEquals(Arrays.asList(3, 1, 1, 2), column(t[0], 1));
            choose(t[0], "name"); // hide
            assertEquals(Arrays.asList("n"), headers(t[0]));
            choose(t[0], "name"); // show again, at the end
            assertEquals(Arrays.asList("n", "name"), headers(t[0]));
            // Clearing the sort returns the rows to model order. n is now view column 0, since
            // name was moved to the end.
            choose(t[0], "Clear sorting");
            assertEquals(Arrays.asList(3, 2, 1, 1), column(t[0], 0));
            // View column 1, which is now name, shows no sort arrow.
            assertEquals(SortDirection.NONE,
                         TableHeaderUtils.getSortDirection(t[0].getTableHeader(), 1));
            clickHeader(t[0], 0); // starts again ascending
        });
        edt(() -> assertEquals(Arrays.asList(1, 1, 2, 3), column(t[0], 0)));
    }

    @Test public void theLatestSortColumnOrdersTheRows () {
        EntityTableModel m = model();
        // Two sort columns are added, n and then name. The rows come out in name order, so the
        // latest one decides.
        m.addSortColumn(1, SortDirection.ASCENDING, Comparator.naturalOrder());
        m.addSortColumn(0, SortDirection.ASCENDING, Comparator.naturalOrder());
        assertEquals(Arrays.asList("x", "y", "z"), column(new javax.swing.JTable(m), 0));

        EntityTableModel r = new EntityTableModel();
        // The same rule holds on the underscore methods, with row models whose comparator is
        // natural order for every column.
        r._addColumn(sorted("name"), new String[] {"x", "z", "y"});
        r._addColumn(sorted("n"), new Integer[] {3, 1, 2});
        r._addSortColumn(1, SortDirection.ASCENDING);
        r._addSortColumn(0, SortDirection.ASCENDING);
        // Sorted by name, row 0 is x, so its n changes from 3 to 4.
        r._setValueAt(4, 0, 1);
        assertEquals(Arrays.asList("x", "y", "z"), Arrays.asList
                     (r._getValueAt(0, 0), r._getValueAt(1, 0), r._getValueAt(2, 0)));
        // Clearing the sort columns restores insertion order x, z, y, so n reads 4, 1, 2.
        r._clearSortColumns();
        assertEquals(Arrays.asList(4, 1, 2), Arrays.asList
                     (r._getValueAt(0, 1), r._getValueAt(1, 1), r._getValueAt(2, 1)));
    }

    /**
     * A DefaultRowModel that returns natural order as the comparator for every column.
     */
    static EntityTableModel.DefaultRowModel sorted (String name) {
        return new EntityTableModel.DefaultRowModel(name) {
            @Override public Comparator getComparator (int column) {
                return Comparator.naturalOrder();
            }
        };
    }

    @Test public void shortColumnsAndRowsArePaddedAndDumped () {
        EntityTableModel m = model();
        // A column with one value is shorter than the others; the missing rows read as null.
        m.addColumn("s", String.class, Arrays.asList("100%"));
        // A one-value row fills only the name column, leaving n and s null.
        m.addRow(Arrays.asList("w"));
        javax.swing.JTable t = new javax.swing.JTable(m);
        assertEquals(Arrays.asList(3, 1, 2, null), column(t, 1));
        assertEquals(Arrays.asList("100%", null, null, null), column(t, 2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The dump includes a line for row 0, column 2 in the form "[ 0, 2]: 100%". The whole
        // output serves as the assertion message.
        m.dump(out);
        assertTrue(out.toString(), out.toString().contains("[ 0, 2]: 100%"));
    }

    @Test public void anAnchorColumnAnnouncesANewRowOnce () {
        // The model is built with a String class over an empty event list. As the row's values
        // show, this gives it a column 0 ahead of n.
        EntityTableModel m = new EntityTableModel(String.class, new BasicEventList());
        m.addColumn("n", Integer.class, Arrays.asList());
        List<TableModelEvent> events = new ArrayList<>();
        m.addTableModelListener(events::add);
        // Adding a two-value row fires exactly one TableModelEvent.
        m.addRow(Arrays.asList("x", 1));
        assertEquals(1, events.size());
        assertEquals(Arrays.asList("x", 1), Arrays.asList(m.getValueAt(0, 0), m.getValueAt(0, 1)));
    }

    @Test public void removingAColumnTakesItsNameAndClass () throws Throwable {
        edt(() -> {
            EntityTableModel m = model();
            // A plain JTable and an EntityTable share the model, and both must follow the
            // removals.
            javax.swing.JTable j = new javax.swing.JTable(m);
            EntityTable t = new EntityTable(m);
            // After column 0 is removed, the former column 1 takes index 0 with its own name and
            // class.
            m.removeColumn(0);
            assertEquals(Arrays.asList("n", Integer.class),
                         Arrays.asList(m.getColumnName(0), m.getColumnClass(0)));
            assertEquals("n", j.getColumnName(0));
            m.removeColumn(0);
            // The sum is zero only if both tables have lost all their columns.
            assertEquals(0, j.getColumnCount() + t.getColumnCount());
        });
    }
}
