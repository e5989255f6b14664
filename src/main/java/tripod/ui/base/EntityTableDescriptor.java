/*
 * Keeps an ordered list of column names, each paired with one EntityCellEditorRenderer, and acts
 * as a Glazed Lists table format that reads and writes an Entity's values by column name. Every
 * column index argument is a position in that list. setColumns and addColumn change the list and
 * the name-to-renderer map together and pass the affected index to property change listeners. The
 * same renderer object is handed out as both cell editor and cell renderer.
 */
package tripod.ui.base;

import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import tripod.core.Entity;

/**
 * Represents a flat list of fields with their properties that make up a
 * table display.
 */
public class EntityTableDescriptor implements TableFormat<Entity>, WritableTableFormat<Entity> {
    /**
     * Property names used with the PropertyChangeSupport below; a listener may register for just
     * one of them by name.
     */
    public static final String ADDCOLUMN = "addColumn";
    public static final String DELCOLUMN = "delColumn";
    public static final String MODCOLUMN = "modColumn";
    public static final String ALLCOLUMN = "allColumn";

    /**
     * Column names in display order; each has exactly one entry in cellEditorRenderer.
     */
    private ArrayList<String> columns = new ArrayList<String>();
    private Map<String,EntityCellEditorRenderer> cellEditorRenderer =
        new HashMap<String,EntityCellEditorRenderer>();
    private PropertyChangeSupport props = new PropertyChangeSupport(this);

    public EntityTableDescriptor () {
    }

    public EntityTableDescriptor (String... columns) {
        this(Arrays.asList(columns));
    }

    public EntityTableDescriptor (Collection<String> columns) {
        setColumns(columns);
    }

    /**
     * Replaces all columns. A name already seen in the collection is skipped, so ["a","b","a"]
     * yields columns a and b, each with a fresh renderer; renderers passed to addColumn earlier
     * are dropped.
     */
    public void setColumns (Collection<String> columns) {
        this.columns.clear();
        cellEditorRenderer.clear();
        for (String name : columns) {
            if (!cellEditorRenderer.containsKey(name)) {
                this.columns.add(name);
                cellEditorRenderer.put(name, new EntityCellEditorRenderer(name));
            }
        }

        // The new value is one less than the size of the given collection, not of the kept list: 2
        // for ["a","b","a"], and -1 for an empty collection. The old value is null, so
        // PropertyChangeSupport always fires this event.
        props.firePropertyChange(ALLCOLUMN, null, columns.size()-1);
    }

    /**
     * A new name is appended, with a default renderer when robj is null. A known name with a
     * non-null robj keeps its position and has its renderer replaced. A known name with a null
     * robj changes nothing.
     */
    public void addColumn (String column,
                               EntityCellEditorRenderer robj) {
        if (!cellEditorRenderer.containsKey(column)) {
            int size = this.columns.size();
            this.columns.add(column);
            if (robj == null)
                robj = new EntityCellEditorRenderer(column);
            cellEditorRenderer.put(column, robj);

            props.firePropertyChange(ADDCOLUMN, size, size);
        } else if (robj != null) {
            int ix = this.columns.indexOf(column);
            cellEditorRenderer.put(column, robj); // replace previous one
            props.firePropertyChange(MODCOLUMN, ix, ix);
        }
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException from columns.get before the
     * renderer is looked up.
     */
    public void setColumnEditable (int column, boolean editable) {
        String name = columns.get(column);
        EntityCellEditorRenderer robj = cellEditorRenderer.get(name);

        if (robj != null) {
            robj.setEditable(editable);
        } else {
            throw new IllegalArgumentException
                ("Invalid column specified: " + column);
        }
    }

    public boolean isColumnEditable (int column) {
        String name = columns.get(column);
        EntityCellEditorRenderer robj = cellEditorRenderer.get(name);

        if (robj != null) {
            return robj.isEditable();
        } else {
            throw new IllegalArgumentException
                ("Invalid column specified: " + column);
        }
    }

    public TableCellEditor getColumnCellEditor (int column) {
        return getColumnCellEditorRenderer(column);
    }

    public TableCellRenderer getColumnCellRenderer (int column) {
        return getColumnCellEditorRenderer(column);
    }

    public EntityCellEditorRenderer getColumnCellEditorRenderer (int column) {
        return cellEditorRenderer.get(columns.get(column));
    }

    public void addPropertyChangeListener (PropertyChangeListener listener) {
        props.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener (String name, PropertyChangeListener
                                         listener) {
        props.addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener (PropertyChangeListener listener)
    {
        props.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener (String name, PropertyChangeListener
                                            listener) {
        props.removePropertyChangeListener(name, listener);
    }

    // TableFormat methods

    public int getColumnCount () {
        return columns.size();
    }

    public String getColumnName (int column) {
        return columns.get(column);
    }

    public Object getColumnValue (Entity object, int column) {
        return object.get(columns.get(column));
    }

    // WritableTableFormat method

    public boolean isEditable (Entity object, int column) {
        // Every cell reports editable here; the per-column flag set by setColumnEditable lives in
        // the renderer and is not consulted.
        return true;
    }

    public Entity setColumnValue(Entity object,
                                 Object value,
                                 int column) {
        String name = columns.get(column);
        // A null name can only come from a null entry in the given columns; in that case the
        // entity is returned unchanged.
        if (name != null) {
            object.set(name, value);
        }
        return object;
    }
}
