/*
 * Backs a Swing table with two separate row stores. The public methods keep one Glazed Lists
 * EventList per column. The row count comes from an optional anchor column, a FilterList over
 * caller keys, whose change events are passed on as table row events. Cells are read through a
 * chain of SortOrderColumn index maps. The underscored methods keep one CompositeRow per row, each
 * holding one sub-row per RowModel added by _addColumn, and they have their own _SortOrderColumn
 * maps. Each sort rule builds its map once, when it is added, so later rows or edits are not
 * re-sorted until that column is added again.
 */
package tripod.ui.base;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.explodingpixels.widgets.TableUtils.SortDirection;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Column i is described by data[i] (cells), columns[i] (name) and classes[i] (type); addColumn,
 * removeColumn and setAnchorColumn change all three together, and cells are padded with null so
 * every column keeps up with the row count.
 */
public class EntityTableModel extends AbstractTableModel
    implements ListEventListener
{
    private static final Logger logger =
        Logger.getLogger(EntityTableModel.class.getName());

    private static final int ROW_STATUS_COLUMN = 0;

    // our data is a list of columns
    private EventList<EventList> data = new BasicEventList();
    /**
     * Null until setAnchorColumn; once set, its size is the row count, and it is the one list
     * whose events this model listens to.
     */
    private FilterList anchorColumn = null;
    private EventList<Class> classes = new BasicEventList();
    private EventList<String> columns = new BasicEventList();

    /**
     * Public sort rules in the order added; the last one is applied first when a view row is
     * converted.
     */
    private ArrayList<SortOrderColumn> sortOrderColumns = new ArrayList();
    /**
     * Sort rules for the underscored row store, kept apart from sortOrderColumns so neither
     * store's maps remap the other's rows.
     */
    private ArrayList<_SortOrderColumn> _sortOrderColumns = new ArrayList();

    public enum RowStatus {
        ROW_OK, // row is unmodified
        ROW_MODIFIED, // row has been modified
        ROW_NOEDIT // row is not editable
    };
    
    /**
     * Describes a group of adjacent columns and makes the per-row objects that hold their values;
     * createRow's argument is the initial value, or for CompositeRowModel a slot count.
     */
    interface RowModel {
        Row createRow (Object anchor);
        int getColumnCount ();
        Class getColumnClass (int column);
        String getColumnName (int column);
        Comparator getComparator (int column);
        void setComparator (int column, Comparator cmp);
    }

    /**
     * Defaults for a group with no columns: no rows, Object class, null name, no comparator, and
     * setComparator does nothing.
     */
    static class RowModelAdapter implements RowModel {
        public RowModelAdapter () {
        }
        public Row createRow (Object anchor) { return null; }
        public int getColumnCount () { return 0; }
        public Class getColumnClass (int column) { return Object.class; }
        public String getColumnName (int column) { return null; }
        public Comparator getComparator (int column) { return null; }
        public void setComparator (int column, Comparator cmp) {}
    }
    
    /**
     * One-column group whose rows simply hold the anchor passed to createRow; name and class come
     * from the constructor and stay null if not given.
     */
    static class DefaultRowModel extends RowModelAdapter {
        String name;
        Class clazz;

        public DefaultRowModel () {
        }
        public DefaultRowModel (String name) {
            this.name = name;
        }
        public DefaultRowModel (String name, Class clazz) {
            this.name = name;
            this.clazz = clazz;
        }

        @Override
        public Row createRow (Object anchor) {
            return new RowImpl (anchor);
        }

        @Override
        public int getColumnCount () { return 1; }
        @Override
        public String getColumnName (int column) { return name; }
        @Override
        public Class getColumnClass (int column) { return clazz; }
        /**
         * The column argument is ignored because there is one column; every cell is editable and
         * reports ROW_OK.
         */
        class RowImpl implements Row {
            Object value;
            RowImpl (Object value) {
                this.value = value;
            }

            @Override
            public Object getValueAt (int column) { return value; }
            @Override
            public void setValueAt (Object value, int column) {
                this.value = value;
            }
            @Override
            public boolean isCellEditable (int column) { return true; }
            @Override
            public RowStatus getStatus () { return RowStatus.ROW_OK; }
            @Override
            public RowModel getModel () { return DefaultRowModel.this; }
        }
    }

    /**
     * Result of CompositeRowModel.getColumnCoordinate: which child group owns a flat column, and
     * the column number inside that group.
     */
    static class ColumnCoordinate {
        int index;
        int offset;

        ColumnCoordinate (int index, int offset) {
            this.index = index;
            this.offset = offset;
        }
    }
    
    static class CompositeRowModel extends RowModelAdapter {
        List<RowModel> rowModels = new ArrayList<RowModel>();

        public CompositeRowModel () {
        }

        /**
         * Walks the children with a running start offset. With three one-column children, column 2
         * misses [0,1) and [1,2), lands in [2,3) and gives index 2, offset 0. A negative column,
         * or one at or past the total, returns null, which callers turn into a default value or an
         * IllegalArgumentException.
         */
        ColumnCoordinate getColumnCoordinate (int column) {
            int i, offset = 0;
            RowModel rm;
            for (i = 0; i < rowModels.size(); ++ i) {
                rm = rowModels.get(i);
                if (column >= offset
                    && column < offset+rm.getColumnCount()) 
                    return new ColumnCoordinate (i, column - offset);
                offset += rm.getColumnCount();
            }
            return null;
        }
        
        public void addRowModel (RowModel rowModel) {
            rowModels.add(rowModel);
        }

        public int size () { return rowModels.size(); }
        public RowModel getRowModel (int index) {
            return rowModels.get(index);
        }
        
        /**
         * Sum over the children; a model added twice, as main does with drm2, counts twice because
         * each addition is its own group.
         */
        @Override
        public int getColumnCount () {
            int c = 0;
            for (RowModel rm : rowModels)
                c += rm.getColumnCount();
            return c;
        }

        /**
         * A column outside every group falls back to Object.class here and to an empty name in
         * getColumnName, rather than throwing.
         */
        @Override
        public Class getColumnClass (int column) {
            ColumnCoordinate col = getColumnCoordinate (column);
            if (col != null)
                return rowModels.get(col.index).getColumnClass(col.offset);
            return Object.class;
        }
        
        @Override
        public String getColumnName (int column) {
            ColumnCoordinate col = getColumnCoordinate (column);           
            if (col != null)
                return rowModels.get(col.index).getColumnName(col.offset);
            return "";
        }

        /**
         * An Integer anchor sets how many null sub-row slots the row starts with; any other anchor
         * uses the current child count, so a row created after some groups were added still has a
         * slot for each of them.
         */
        @Override
        public Row createRow (Object anchor) {
            if (anchor != null && anchor instanceof Integer)
                return new CompositeRow ((Integer)anchor);
            return new CompositeRow (rowModels.size());
        }

        /**
         * Unlike the class and name lookups, an out-of-range column throws here and in
         * setComparator.
         */
        @Override
        public Comparator getComparator (int column) {
            ColumnCoordinate col = getColumnCoordinate (column);
            if (col != null) {
                return rowModels.get(col.index).getComparator(col.offset);
            }
            throw new IllegalArgumentException
                ("Invalid column specified: "+column);
        }

        @Override
        public void setComparator (int column, Comparator cmp) {
            ColumnCoordinate col = getColumnCoordinate (column);
            if (col != null) {
                rowModels.get(col.index).setComparator(col.offset, cmp);
            }
            else
                throw new IllegalArgumentException
                    ("Invalid column specified: "+column);
        }
        
        /**
         * Sub-rows are kept in the order of rowModels, so the slot at a coordinate's index belongs
         * to the group at that same index; a null slot reads as null and is not editable.
         */
        class CompositeRow implements Row {
            List<Row> rows = new ArrayList<Row>();
            
            CompositeRow () {
            }
            
            CompositeRow (int size) {
                for (int i = 0; i < size; ++i)
                    rows.add(null);
            }

            public void addRow (Row row) {
                rows.add(row);
            }

            @Override
            public RowModel getModel () {
                return CompositeRowModel.this;
            }
            
            @Override
            public Object getValueAt (int column) {
                ColumnCoordinate col = getColumnCoordinate (column);
                if (col != null) {
                    Row row = rows.get(col.index);
                    return row != null ? row.getValueAt(col.offset):null;
                }
                return null;
            }

            @Override
            public void setValueAt (Object value, int column) {
                ColumnCoordinate col = getColumnCoordinate (column);
                if (col != null) {
                    Row row = rows.get(col.index);
                    if (row != null)
                        row.setValueAt(value, col.offset);
                    else {
                        // A null slot is filled by having its group build a row from the value, so
                        // for DefaultRowModel the value written becomes the cell's content.
                        RowModel model = rowModels.get(col.index);
                        rows.set(col.index, model.createRow(value));
                    }
                }
                else
                    throw new IllegalArgumentException
                        ("Invalid column specified: "+column);
            }
            
            @Override
            public boolean isCellEditable (int column) {
                ColumnCoordinate col = getColumnCoordinate (column);
                if (col != null) {
                    Row row = rows.get(col.index);
                    return row != null ? row.isCellEditable(col.offset):false;
                }
                return false;
            }
            
            /**
             * Returns the first sub-row status that is not ROW_OK, in group order; null slots
             * count as OK.
             */
            @Override
            public RowStatus getStatus () {
                for (Row row : rows) {
                    if (row != null && row.getStatus() != RowStatus.ROW_OK)
                        return row.getStatus();
                }
                return RowStatus.ROW_OK;
            }
        }
    }

    interface Row {
        Object getValueAt (int column);
        void setValueAt (Object value, int column);
        boolean isCellEditable (int column);
        RowStatus getStatus ();
        RowModel getModel ();
    }
    
    private CompositeRowModel _rowModel = new CompositeRowModel ();
    /**
     * _rows.get(i) is row i in storage order; the underscored getters and setters reach it only
     * after the sort maps convert the view row.
     */
    private List<CompositeRowModel.CompositeRow> _rows = 
        new ArrayList<CompositeRowModel.CompositeRow>();

    /**
     * Checked by the public mutators; the underscored methods do not consult it.
     */
    private boolean isEditable = true;


    public EntityTableModel () {
    }
    
    /**
     * Starts with the anchor as the only column, named after the key class.
     */
    public EntityTableModel (Class key, EventList keys) {
        setAnchorColumn (key, keys);
    }

    public void _addColumn (RowModel rowModel, List values) {
        _addColumn (rowModel, values.toArray(new Object[0]));
    }
    
    /**
     * Appends one group to every row. On an empty store each value starts a new row. Otherwise,
     * missing rows are created first with null slots for the earlier groups, values fill rows from
     * the top, and rows past the end of values get a sub-row built from null. In main, four rows
     * exist when five numbers arrive, so row 4 starts as [null] and then takes the fifth number.
     * The group is registered last, so createRow(null) sizes its slots by the earlier groups only.
     */
    public <T> void _addColumn (RowModel rowModel, T[] values) {
        if (_rows.isEmpty()) {
            for (Object value : values) {
                CompositeRowModel.CompositeRow row =
                    (CompositeRowModel.CompositeRow)_rowModel.createRow(null);
                row.addRow(rowModel.createRow(value));
                _rows.add(row);
            }
        }
        else {
            int i;
            if (_rows.size() < values.length) {
                for (i = _rows.size(); i < values.length; ++i) {
                    _rows.add((CompositeRowModel.CompositeRow)
                              _rowModel.createRow(null));
                }
            }
            for (i = 0; i < values.length; ++i) {
                _rows.get(i).addRow(rowModel.createRow(values[i]));
            }
            for (; i < _rows.size(); ++i) {
                _rows.get(i).addRow(rowModel.createRow(null));
            }
        }
        
        _rowModel.addRowModel(rowModel);
    }
    
    public Object _getValueAt (int row, int column) {
        // Each sort column remaps the index in turn, from the last added to the first, as each
        // map was built over the rows as the earlier ones order them. Indexes outside a map pass
        // through unchanged.
        for (int i = _sortOrderColumns.size(); --i >= 0; ) {
            row = _sortOrderColumns.get(i).convertRowIndex(row);
        }
        return _rows.get(row).getValueAt(column);
                                         
    }
    /**
     * Uses the same view-to-storage conversion as _getValueAt, so a write lands on the row shown
     * at that view position.
     */
    public void _setValueAt (Object value, int row, int column) {
        for (int i = _sortOrderColumns.size(); --i >= 0; ) {
            row = _sortOrderColumns.get(i).convertRowIndex(row);
        }        
        _rows.get(row).setValueAt(value, column);
    }
    
    /**
     * Takes a storage index; unlike _getValueAt, it does not go through the sort maps.
     */
    public RowStatus _getRowStatus (int row) {
        return _rows.get(row).getStatus();
    }
    
    public int _getRowCount () { return _rows.size(); }
    public int _getColumnCount () { return _rowModel.getColumnCount(); }
    
    
    /**
     * The first call appends the anchor as a new column. Later calls replace the old anchor in
     * place, at the same column position, with a FilterList over the new keys, and pad every other
     * column with nulls up to the key count. The listener is removed first and attached again only
     * at the end, so changes to the anchor list during the swap are not passed on as row events.
     */
    public void setAnchorColumn (Class clazz, EventList keys) {
        if (anchorColumn != null) {
            anchorColumn.removeListEventListener(this);
            // Row count read while the old anchor is still in place, so the new anchor can be
            // padded back up to at least that many rows.
            int rc = getRowCount();
            data.getReadWriteLock().writeLock().lock();
            try {
                for (int i = 0; i < data.size(); ++i) {
                    EventList el = data.get(i);
                    if (el == anchorColumn) {
                        anchorColumn.dispose();
                        anchorColumn = new FilterList (keys);
                        data.set(i, anchorColumn);
                        classes.set(i, clazz);
                        columns.set(i, clazz.getName());
                    }
                    else if (el.size() < keys.size()) {
                        for (int j = el.size(); j < keys.size(); ++j)
                            el.add(null); // place holder
                    }
                }
            }
            finally {
                data.getReadWriteLock().writeLock().unlock();
            }
            // make sure our edited column is properly padded
            if (anchorColumn.size() < rc) {
                for (int i = anchorColumn.size(); 
                     i < rc; ++i)
                    anchorColumn.add(null);
            }
        }
        else {
            anchorColumn = new FilterList (keys);
            // A first anchor goes at the end of the column lists, so it is column 0 only if no
            // column was added before it.
            columns.add(clazz.getName());
            classes.add(clazz);
            data.add(anchorColumn);
        }
        anchorColumn.addListEventListener(this);
    }

    public FilterList getAnchorColumn () { return anchorColumn; }

    /**
     * Passes each block of an anchor-list change on as the matching JTable row event, using the
     * block's start and end indexes; other event types are ignored.
     */
    public void listChanged (ListEvent evt) {
        while (evt.nextBlock()) {
            switch (evt.getType()) {
            case ListEvent.DELETE:
                fireTableRowsDeleted(evt.getBlockStartIndex(), 
                                     evt.getBlockEndIndex());
                break;
                
            case ListEvent.UPDATE:
                fireTableRowsUpdated(evt.getBlockStartIndex(), 
                                     evt.getBlockEndIndex());
                break;
                
            case ListEvent.INSERT:
                fireTableRowsInserted(evt.getBlockStartIndex(), 
                                      evt.getBlockEndIndex());
                break;
            }
        }
    }

    public void addColumn (Class type, List values) {
        addColumn (null, type, values);
    }
    
    /**
     * The name defaults to the class name and the type to Object. With an anchor, the values are
     * cut to the anchor's size and a warning is logged. The new column is then padded with nulls
     * to the current row count, and every existing column is padded to the new column's length.
     * Without an anchor, 3 existing rows and 5 values give every column 5 rows, while 2 values
     * give the new column 2 values and one null.
     */
    public void addColumn (String name, Class type, List values) {
        if (!isEditable())
            throw new IllegalArgumentException
                ("Table model is not editable");
                
        if (type == null)
            type = Object.class;
        if (name == null) {
            name = type.getName();
        }
        
        columns.getReadWriteLock().writeLock().lock();
        try {
            columns.add(name);
        }
        finally {
            columns.getReadWriteLock().writeLock().unlock();
        }
        classes.getReadWriteLock().writeLock().lock();
        try {
            classes.add(type);
        }
        finally {
            classes.getReadWriteLock().writeLock().unlock();
        }

        int nrows = values.size();
        if (anchorColumn != null) {
            if (anchorColumn.size() < nrows) {
                nrows = anchorColumn.size();
                logger.log(Level.WARNING,
                           "New column is larger than "
                           +"anchor column; truncating "
                           +"new column to "+nrows);
            }
        }

        EventList el = new BasicEventList (nrows);
        for (int i = 0; i < nrows; ++i) {
            el.add(values.get(i)); // take the first nrows
        }
        // A new column shorter than the current rows gets null placeholders up to them.
        for (int i = nrows, rc = getRowCount(); i < rc; ++i)
            el.add(null); // place holder
        
        data.getReadWriteLock().writeLock().lock();
        try {
            for (EventList l : data) {
                for (int i = l.size(); i < nrows; ++i)
                    l.add(null); // place holder
            }
            data.add(el);
            // A structure change rather than a row event, so the JTable rebuilds its columns from
            // getColumnCount, getColumnName and getColumnClass.
            fireTableStructureChanged();
        }
        finally {
            data.getReadWriteLock().writeLock().unlock();
        }
    }
    
    /**
     * Removes the name, class and cells at the same index so the three lists stay aligned, and
     * returns the removed cells.
     */
    public EventList removeColumn (int column) {
        if (!isEditable())
            throw new IllegalArgumentException
                ("Table model is not editable");
        
        data.getReadWriteLock().writeLock().lock();
        try {
            columns.remove(column);
            classes.remove(column);
            EventList el = data.remove(column);
            fireTableStructureChanged();
            return el;
        }
        finally {
            data.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Returns the column's EventList itself; the read lock covers only the lookup.
     */
    public EventList getColumnData (int column) {
        data.getReadWriteLock().readLock().lock();
        try {
            return data.get(column);
        }
        finally {
            data.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * With an anchor, the row count is its size; otherwise it is the first column's size, or 0
     * when there are no columns. The other columns are taken to match through the padding done on
     * every insert.
     */
    @Override
    public int getRowCount () {
        if (anchorColumn != null) {
            return anchorColumn.size();
        }
        
        data.getReadWriteLock().readLock().lock();
        try {
            Iterator iter = data.iterator();
            if (iter.hasNext()) {
                EventList c = (EventList)iter.next();
                return c.size();
            }
        }
        finally {
            data.getReadWriteLock().readLock().unlock();
        }
        
        return 0;
    }
    
    @Override
    public int getColumnCount () { 
        data.getReadWriteLock().readLock().lock();
        try {
            return data.size(); 
        }
        finally {
            data.getReadWriteLock().readLock().unlock();      
        }
    }

    @Override
    public String getColumnName (int column) {
        return columns.get(column);
    }
    
    /**
     * Changes only the name at that index; cells and class stay as they were.
     */
    public void setColumnName (int column, String name) {
        if (!isEditable())
            throw new IllegalArgumentException
                ("Table model is not editable");
        
        columns.getReadWriteLock().writeLock().lock();
        try {
            columns.set(column, name);
        }
        finally {
            columns.getReadWriteLock().writeLock().unlock();
        }
        
        fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass (int column) {
        return classes.get(column);
    }
    
    public void setColumnClass (int column, Class cls) {
        if (!isEditable())
            throw new IllegalArgumentException
                ("Table model is not editable");
        
        classes.getReadWriteLock().writeLock().lock();
        try {
            classes.set(column, cls);          
        }
        finally {
            classes.getReadWriteLock().writeLock().unlock();
        }

        fireTableDataChanged();
    }

    /**
     * Values go into columns by position: extra values are dropped with a warning and missing ones
     * become null. With three columns, a two-item list stores both items and puts a null in the
     * third column.
     */
    public void addRow (List row) {
        if (!isEditable())
            throw new IllegalArgumentException
                ("Table model is not editable");

        int ncols = row.size();
        if (ncols > getColumnCount()) {
            ncols = getColumnCount();
            logger.log(Level.WARNING, 
                       "New row has more columns than table; truncate "
                       +"row to "+ncols+" columns");
        }
        
        data.getReadWriteLock().writeLock().lock();
        try {
            // Index of the new row, read before any column grows.
            int rc = getRowCount();
            for (int i = 0; i < ncols; ++i) {
                EventList column = data.get(i);
                column.add(row.get(i));
            }
            for (int i = ncols; i < data.size(); ++i)
                data.get(i).add(null); // place holder
            // An anchor column announces the row through its own listener.
            if (anchorColumn == null)
                fireTableRowsInserted(rc, rc);
        }
        finally {
            data.getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * Applies the sort columns from the last added to the first. Each one's map was built over the
     * rows as the earlier ones order them, so the last added orders the rows and the earlier ones
     * break its ties.
     */
    int convertRowIndex (int row) {
        // A row past a map's length comes back unchanged from that map, so rows added after a sort
        // keep their storage index.
        for (int i = sortOrderColumns.size(); --i >= 0; ) {
            row = sortOrderColumns.get(i).convertRowIndex(row);
        }
        return row;
    }

    /**
     * row is a view index; convertRowIndex turns it into a position inside every column list.
     */
    @Override
    public Object getValueAt (int row, int column) {
        data.getReadWriteLock().readLock().lock();
        try {
            return data.get(column).get(convertRowIndex (row));
        }
        finally {
            data.getReadWriteLock().readLock().unlock();      
        }

    }
    
    @Override
    public void setValueAt (Object value, int row, int column) {
        if (!isEditable())
            throw new IllegalArgumentException
                ("Table model is not editable");
        
        data.getReadWriteLock().readLock().lock();
        try {
            data.get(column).set(convertRowIndex (row), value);
            // The event names the view row the caller passed, while the write went to the
            // converted storage row.
            fireTableCellUpdated(row, column);
        }
        finally {
            data.getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * One flag for the whole table; row and column are ignored.
     */
    @Override
    public boolean isCellEditable (int row, int column) {      
        return isEditable;
    }

    public boolean isEditable () { return isEditable; }
    public synchronized void setEditable (boolean isEditable) {
        this.isEditable = isEditable;
    }
    
    /**
     * Drops every public sort map, so view rows equal storage rows again.
     */
    public void clearSortColumns() {
        sortOrderColumns.clear();
        fireTableDataChanged();  
    }

    /**
     * Add a sort column for the table model.  A sort column contains the
     * most recently added sort order rule.  If there are multiple sort
     * columns, then rows are sorted with each previous column
     */
    public void addSortColumn (int column, SortDirection order,
                               Comparator cmp) {
        // first check to see whether we have this column already in the list
        SortOrderColumn soc = null;
        // Finds an existing rule on this column so it is replaced rather than duplicated.
        for (SortOrderColumn c : sortOrderColumns) {
            if (c.column == column) {
                soc = c;
                break;
            }
        }
        // NONE removes the existing rule; when there is none, soc is null and remove(null) leaves
        // the list unchanged.
        if (order == SortDirection.NONE) {
            sortOrderColumns.remove(soc);
        }
        else {
            // An existing rule is dropped and a fresh one appended, so sorting a column again
            // makes it the newest rule, and so the primary order, with a map rebuilt over the
            // current rows.
            if (soc != null)
                sortOrderColumns.remove(soc);
            // The constructor sorts before the rule is appended, so its comparisons read rows
            // through the earlier rules only.
            soc = new SortOrderColumn (column, order, cmp);
            sortOrderColumns.add(soc);
        }
        fireTableDataChanged();
    }

    public void _clearSortColumns() {
        _sortOrderColumns.clear();
        fireTableDataChanged();
    }
    
    public void _addSortColumn (int column, SortDirection order) {
        // first check to see whether we have this column already in the list
        _SortOrderColumn soc = null;
        for (_SortOrderColumn c : _sortOrderColumns) {
            if (c.column == column) {
                soc = c;
                break;
            }
        }

        if (order == SortDirection.NONE) {
            _sortOrderColumns.remove(soc);
        }
        else {
            if (soc != null)
                _sortOrderColumns.remove(soc);
            soc = new _SortOrderColumn (column, order);
            _sortOrderColumns.add(soc);
        }
        fireTableDataChanged();
    }
        
    /**
     * Holds a view-row permutation over the order the earlier rules produce, built once at
     * construction.
     */
    class SortOrderColumn implements Comparator<Integer> {
        int column;
        int viewColumn;
        SortDirection order;
        Integer[] map; // maps the view row to the model row
        Comparator cmp;
        
        SortOrderColumn (int column, SortDirection order, Comparator cmp) {
            this.column = column;
            this.order = order;
            // Sized to the row count at construction; rows added later fall outside the map.
            map = new Integer[getRowCount()];
            for (int i = 0; i < map.length; ++i) map[i] = i;
            this.cmp = cmp;
            sort ();
        }
        
        public void setSortOrder (SortDirection order) {
            this.order = order;
        }
        
        /**
         * With no comparator, the map stays the identity. Arrays.sort on objects is stable, so
         * rows this column finds equal keep the earlier rules' order.
         */
        public void sort () {
            if (cmp != null) {     
                Arrays.sort(map, this);
            }
        }

        /**
         * DESCENDING swaps the arguments instead of negating the result. Values are read through
         * getValueAt, that is, through the rules already in the list.
         */
        @Override
        public int compare (Integer i, Integer j) {
            int val;
            if (order == SortDirection.DESCENDING) {
                val = cmp.compare(getValueAt(j, column),
                                  getValueAt(i, column));
            }
            else {
                val = cmp.compare(getValueAt(i, column),
                                  getValueAt(j, column));
            }
            return val;
        }

        /**
         * Indexes outside the map are returned as given.
         */
        public int convertRowIndex (int rowIndex) {
            return rowIndex >= 0 && rowIndex < map.length 
                ?  map[rowIndex] : rowIndex;
        }
    }

    /**
     * Same scheme as SortOrderColumn over the underscored row store, with the comparator taken
     * from that column's row model.
     */
    class _SortOrderColumn implements Comparator<Integer> {
        Comparator cmp;
        int column;
        SortDirection order;
        Integer[] map; // maps the view row to the model row
        
        _SortOrderColumn (int column, SortDirection order) {
            this.order = order;
            map = new Integer[_getRowCount()];
            for (int i = 0; i < map.length; ++i) map[i] = i;
            // Looked up through CompositeRowModel, which throws IllegalArgumentException for a
            // column outside every group.
            cmp = _rowModel.getComparator(column);
            this.column = column;
            sort ();
        }

        public void setSortOrder (SortDirection order) {
            this.order = order;
        }

        public SortDirection getSortOrder () { return order; }
        
        public void sort () {
            if (cmp != null) {     
                Arrays.sort(map, this);
            }
        }
        
        @Override
        public int compare (Integer i, Integer j) {
            int val;
            if (order == SortDirection.DESCENDING) {
                val = cmp.compare(_getValueAt(j, column),
                                  _getValueAt(i, column));
            }
            else {
                val = cmp.compare(_getValueAt(i, column),
                                  _getValueAt(j, column));
            }
            return val;
        }
        
        public int convertRowIndex (int rowIndex) {
            return rowIndex >= 0 && rowIndex < map.length 
                ?  map[rowIndex] : rowIndex;
        }
    }

    /**
     * Prints the row and column counts, then one line per cell as [row,col]: value, with two-wide
     * indexes, in view order.
     */
    public void dump (OutputStream os) {
        PrintStream ps = new PrintStream (os, true);
        
        int rows = getRowCount(), cols = getColumnCount();
        ps.println(rows+" "+cols);
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j)
                ps.printf("[%1$2d,%2$2d]: %3$s\n", i, j, getValueAt(i, j));
        }
    }
    
    /**
     * Builds a three-group underscored table, edits and sorts it, then prints it sorted and again
     * unsorted.
     */
    public static void main (String[] argv) throws Exception {
        EntityTableModel etm = new EntityTableModel ();

        // test etm
        Comparator cmp = new Comparator () {
            // Null sorts before any value; numbers compare by their double values, so Integer,
            // Double and Long mix; anything else must be Comparable.
            public int compare (Object o1, Object o2) {
                if (o1 == null && o2 == null)
                    return 0;
                else if (o1 == null)
                    return -1;
                else if (o2 == null)
                    return 1;

                if (o1 instanceof Number && o2 instanceof Number) {
                    double d = ((Number)o1).doubleValue()
                        - ((Number)o2).doubleValue();
                    if (d < 0.)
                        return -1;
                    if (d > 0.)
                        return 1;
                    return 0;
                }
                return ((Comparable)o1).compareTo(o2);
            }
        };

        etm._addColumn(new DefaultRowModel ("column 1", String.class) {
                @Override
                    public Comparator getComparator (int column) {
                    return cmp; 
                }
            }, new String[] { "one", "two", "three", "four" });
        DefaultRowModel drm2 = new DefaultRowModel ("column 2", Number.class) {
            @Override
            public Comparator getComparator (int column) { return cmp; }
        };
        etm._addColumn(drm2, new Number[] {
                new Integer (1),
                new Integer (2),
                new Double (3.1415926535),
                new Double (3.1415926535),
                new Long (0xdeadbeefL)});
        // drm2 is added a second time as a separate one-column group: rows 0 and 1 get 1234 and
        // 999, rows 2 to 4 get sub-rows holding null, and the flat column count becomes 3.
        etm._addColumn(drm2, new Number[] {
                new Integer (1234),
                new Integer (999),
            });
        // No sort is active yet, so view row 3 is storage row 3, and its column-2 null becomes
        // 2.71.
        etm._setValueAt(new Float (2.71f), 3, 2);
        // Column 2 reads 1234, 999, null, 2.71, null; descending with nulls lowest and equal nulls
        // kept in place gives the map [0, 1, 3, 2, 4].
        etm._addSortColumn(2, SortDirection.DESCENDING);
        // Through that map, column 1 reads 1, 2, 3.14..., 3.14..., then the Long, already
        // ascending with the tie kept in place, so this map is the identity and the row order
        // stays [0, 1, 3, 2, 4].
        etm._addSortColumn(1, SortDirection.ASCENDING);
        // View row 3 passes through the identity map and then the first map to storage row 2, so
        // its null becomes PI; the maps are not rebuilt, so the printed order is unchanged.
        etm._setValueAt(Math.PI, 3, 2);
        
        System.out.println("Table size: "
                           +etm._getRowCount()+" x "
                           +etm._getColumnCount());
        for (int row = 0; row < etm._getRowCount(); ++row) {
            System.out.print(etm._getValueAt(row, 0));
            for (int col = 1; col < etm._getColumnCount(); ++col) {
                System.out.print(" "+etm._getValueAt(row, col));
            }
            System.out.println();
        }
        
        // With the maps gone, the second listing is in storage order, including row 4, whose first
        // column was never filled and reads null.
        etm._clearSortColumns();

        System.out.println("--");
        for (int row = 0; row < etm._getRowCount(); ++row) {
            System.out.print(etm._getValueAt(row, 0));
            for (int col = 1; col < etm._getColumnCount(); ++col) {
                System.out.print(" "+etm._getValueAt(row, col));
            }
            System.out.println();
        }
    }
}
