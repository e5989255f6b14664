/*
 * Checks the entity renderers and editors in plain JTables: the columns of an
 * EntityTableDescriptor over a Glazed Lists model, TokenCellEditorRenderer on list-valued fields,
 * and StatusTableCellRenderer on row status. entity builds each entity as a dynamic proxy over a
 * hash map, so no real Entity implementation is needed. render asks the table to prepare a cell's
 * renderer, as painting would. The descriptor test runs on the event thread through GridTest.edt;
 * the token and status test runs on the calling thread.
 */
package tripod.ui.base;

import static org.junit.Assert.*;

import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.junit.Test;

import tripod.core.Entity;
import tripod.ui.main.IconFactory;

public class EntityRenderersTest {
    /** An entity over a map of fields; only get and set do anything. */
    static Entity entity (Object... kv) {
        // kv alternates keys and values. An odd length throws ArrayIndexOutOfBoundsException on
        // the last key.
        Map<String, Object> f = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            f.put((String)kv[i], kv[i+1]);
        return (Entity)Proxy.newProxyInstance
            (Entity.class.getClassLoader(), new Class<?>[] {Entity.class}, (p, m, a) -> {
                switch (m.getName()) {
                case "set":
                    Object[] v = (Object[])a[1];
                    // set receives its values as varargs. One value is stored as it is; several
                    // are stored as a list, so set("Synonyms", "a", "b") stores [a, b].
                    f.put((String)a[0], v.length == 1 ? v[0] : Arrays.asList(v));
                    return null;
                case "get":
                    Object o = f.get(a[0]);
                    // A get with one argument, or with a second argument that is not an array,
                    // returns the raw value.
                    if (a.length == 1 || !(a[1] instanceof Object[]))
                        return o;
                    // For an array argument the value is wrapped: null becomes an empty list, a
                    // collection is used as it is, and a single value becomes a one-element list.
                    // The result is then copied into an array of the given type.
                    Collection<?> c = o == null ? Collections.emptyList()
                        : o instanceof Collection ? (Collection<?>)o
                        : Collections.singletonList(o);
                    return c.toArray((Object[])a[1]);
                // Identity-based hashCode and equals keep each proxy distinct in event lists and
                // maps.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: return "entity" + f;
                }
            });
    }

    /**
     * prepareRenderer applies the cell's value and the table's selection state, then returns the
     * component that would be painted.
     */
    static Component render (JTable t, int row, int col) {
        return t.prepareRenderer(t.getCellRenderer(row, col), row, col);
    }

    @Test public void descriptorColumnsRenderAndEditTheirFields () throws Throwable {
        GridTest.edt(() -> descriptorColumns());
    }

    void descriptorColumns () {
        Entity e = entity("Name", "aspirin", "Id", 7);
        EntityTableDescriptor d = new EntityTableDescriptor("Name", "Id", "Synonyms");
        // Column 2, Synonyms, is made read-only so that the later editCellAt on it must fail.
        d.setColumnEditable(2, false);
        JTable t = new JTable(GlazedListsSwing.eventTableModel(GlazedLists.eventListOf(e), d));
        // JTable does not take renderers or editors from the model, so each column gets them from
        // the descriptor here.
        for (int i = 0; i < d.getColumnCount(); ++i) {
            TableColumn c = t.getColumnModel().getColumn(i);
            c.setCellRenderer(d.getColumnCellRenderer(i));
            c.setCellEditor(d.getColumnCellEditor(i));
        }
        assertTrue(d.getColumnCellEditorRenderer(0) instanceof EntityCellEditorRenderer);
        // The two columns must not share one editor instance.
        assertNotSame(d.getColumnCellEditor(0), d.getColumnCellEditor(1));
        assertEquals("aspirin", ((JLabel)render(t, 0, 0)).getText());
        // The Integer 7 is rendered as the text "7".
        assertEquals("7", ((JLabel)render(t, 0, 1)).getText());

        // an edit ended without typing leaves the value as it was
        assertTrue(t.editCellAt(0, 1));
        t.getCellEditor().stopCellEditing();
        assertEquals(7, e.get("Id"));

        // Text typed into the editor's field is written through to the entity's Name when editing
        // stops.
        assertTrue(t.editCellAt(0, 0));
        ((JTextField)t.getEditorComponent()).setText("salicin");
        t.getCellEditor().stopCellEditing();
        assertEquals("salicin", e.get("Name"));

        assertFalse(d.isColumnEditable(2));
        assertFalse(t.editCellAt(0, 2));
    }

    /**
     * Returns the text of each child of c, in order. It throws ClassCastException if a child is
     * not a JLabel.
     */
    static List<String> labels (Component c) {
        List<String> l = new ArrayList<>();
        for (Component x : ((Container)c).getComponents())
            l.add(((JLabel)x).getText());
        return l;
    }

    @Test public void tokenAndStatusRenderersInATable () {
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 40; ++i)
            many.add("synonym " + i);
        JTable t = new JTable(new DefaultTableModel(new Object[][] {
                    {entity("Synonyms", Arrays.asList("aspirin", "ASA")),
                     EntityTableModel.RowStatus.ROW_OK},
                    {entity("Synonyms", many), null},
                    {null, EntityTableModel.RowStatus.ROW_NOEDIT}},
                new Object[] {"Synonyms", "Status"}));
        // Sizing the table and laying it out gives the columns a finite width, and the token
        // renderer cuts its labels to that width.
        t.setSize(600, 100);
        t.doLayout();
        TokenCellEditorRenderer tokens = new TokenCellEditorRenderer("Synonyms");
        t.getColumnModel().getColumn(0).setCellRenderer(tokens);
        t.getColumnModel().getColumn(0).setCellEditor(tokens);
        t.getColumnModel().getColumn(1).setCellRenderer(new StatusTableCellRenderer());

        assertEquals(Arrays.asList("aspirin", "ASA"), labels(render(t, 0, 0)));
        // Forty synonyms do not fit in the column. The renderer shows fewer labels and ends with
        // "...".
        List<String> cut = labels(render(t, 1, 0));
        assertEquals("...", cut.get(cut.size()-1));
        assertTrue(cut.size() < many.size());
        // A null entity renders as a panel with no labels.
        assertEquals(0, labels(render(t, 2, 0)).size());

        // other rows painted while a cell is edited leave the edited entity in its cell
        Object first = t.getValueAt(0, 0);
        assertTrue(t.editCellAt(0, 0));
        render(t, 1, 0);
        render(t, 2, 0);
        assertTrue(t.getCellEditor().stopCellEditing());
        // The editor still returns row 0's entity, not one of the values rendered for other rows
        // during the edit.
        assertSame(first, t.getValueAt(0, 0));

        // ROW_OK maps to the available icon, a null status to none, and ROW_NOEDIT to unavailable.
        // assertSame requires IconFactory to return one shared instance per key.
        IconFactory icons = IconFactory.getInstance();
        assertSame(icons.getIcon("Icon.status.available"),
                   ((JLabel)render(t, 0, 1)).getIcon());
        assertSame(icons.getIcon("Icon.status.none"), ((JLabel)render(t, 1, 1)).getIcon());
        assertSame(icons.getIcon("Icon.status.unavailable"),
                   ((JLabel)render(t, 2, 1)).getIcon());
    }
}
