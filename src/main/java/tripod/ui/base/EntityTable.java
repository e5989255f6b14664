package tripod.ui.base;

import com.explodingpixels.macwidgets.plaf.ITunesTableUI;
import com.explodingpixels.widgets.TableUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This table handles sorting and editing of cells. It should be initialized
 * with an {@link EntityTableModel} as its model.
 */
public class EntityTable extends JTable
                         implements MouseMotionListener, MouseListener,
                                    ListSelectionListener, FocusListener,
                                    TableUtils.SortDelegate {
    private static final Logger logger = Logger.getLogger(EntityTable.class.getName());

    public EntityTable() {
        this(new EntityTableModel());
    }

    public EntityTable(EntityTableModel model) {
        super(model);
        init();
    }

    protected void init() {
        setUI(new ITunesTableUI());
        setAutoCreateColumnsFromModel(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addFocusListener(this);
        EntityTableHeaderDecorator.decorate(getTableHeader());
        TableUtils.makeSortable(this, this);
        // Columns of a model given to the constructor are made here, once the column factories
        // exist and the header decorator lists them.
        createDefaultColumnsFromModel();
    }

    /**
     * Only an EntityTableModel is accepted; any other model throws IllegalArgumentException.
     * The base method moves the table's listener from the old model to the new one.
     */
    @Override public void setModel(TableModel m) {
        if (!(m instanceof EntityTableModel))
            throw new IllegalArgumentException
                ("Table model not an instance of EntityTableModel!");

        // Cancel first so an editor open on a row and column of the old model cannot write into
        // the new one.
        cancelEditing();
        super.setModel(m);

        // The new model can bring different columns, so the header width is recomputed.
        adjustHeaderSize();
    }

    /**
     * Interposes on the base table update to cancel in progress editing before
     * we allow it to complete.
     */
    @Override public void tableChanged(TableModelEvent e) {
        // Editing stops before rows or columns change, so the editor never points at a cell that
        // has moved or gone.
        cancelEditing();
        super.tableChanged(e);
    }

    /**
     * Sets the preferred size of the table header to the current total
     * column width, so that it looks like we have an actual header. Call
     * this any time we do anything to EntityTable that might tweak the width
     * of our columns.
     */
    public void adjustHeaderSize () {
        JTableHeader header = getTableHeader();
        if (header != null) {
            // Width is the sum of column widths and height is fixed at 30 pixels, e.g. three
            // columns of 75 give a 225 x 30 header.
            header.setPreferredSize(new Dimension(
                getColumnModel().getTotalColumnWidth(), 30));
        }
    }

    /**
     * Unlike the JTable default, which drops every column, this keeps the visible columns that
     * belong to the current model and whose model index it still has. It removes all other
     * columns, then adds columns for model indexes not yet shown. Every column in the column model
     * must be an EntityTableColumn, or the cast throws ClassCastException.
     */
    @Override public void createDefaultColumnsFromModel () {
        EntityTableModel tmodel = (EntityTableModel) getModel();
        // columnFactory is still null while JTable's constructor runs; init() calls this again.
        if (tmodel == null || columnFactory == null) {
            return;
        }

        // Collect the columns to keep and the columns to remove
        TreeSet existModel = new TreeSet();
        // Removal is deferred so the column model is not changed while its enumeration is being
        // walked.
        ArrayList removeModel = new ArrayList();

        Enumeration ce = getColumnModel().getColumns();
        while (ce.hasMoreElements()) {
            EntityTableColumn tc =  (EntityTableColumn)ce.nextElement();
            if (tc.getTableModel() == tmodel &&
                tc.getModelIndex() < tmodel.getColumnCount() &&
                tc.isVisible()) {       // add only visible columns
                existModel.add(tc.getModelIndex());
            } else {
                // we need to delete invisible columns too,
                // for now we must store in temporary list and remove later
                removeModel.add(tc);
            }
        }

        // remove invisible columns,
        Iterator it = removeModel.iterator();
        while (it.hasNext()) {
            TableColumn tc =  (TableColumn) it.next();
            getColumnModel().removeColumn(tc);
        }

        // Create new columns from the data model info
        for (int i = 0; i < tmodel.getColumnCount(); i++) {
            // A factory is looked up by the exact column class, with no superclass match. It may
            // turn one model column into several view columns. Without a factory, one default
            // column is added.
            if (!existModel.contains(i)) {
                EntityTableColumnFactory colFac =
                    columnFactory.get(tmodel.getColumnClass(i));
                if (colFac != null) {
                    EntityTableColumn[] cols = colFac.createColumns(i, tmodel);
                    for (EntityTableColumn col : cols) {
                        addColumn(col);
                    }
                } else
                    addColumn(new EntityTableColumn(i, tmodel));
            }
        }
    }

    /**
     * Keyed by exact class; a second put for the same class replaces the first. It affects only
     * columns built by later calls to createDefaultColumnsFromModel.
     */
    private Map<Class,EntityTableColumnFactory> columnFactory =
        new HashMap<Class,EntityTableColumnFactory>();

    public void setEntityColumnFactory(Class<?> cls, EntityTableColumnFactory fac) {
        columnFactory.put(cls, fac);
    }

    public EntityTableColumnFactory getEntityColumnFactory(Class cls) {
        return columnFactory.get(cls);
    }

    /**
     * Does nothing when no editor is active. Otherwise it discards the pending value rather than
     * committing it, and clears the editor reference.
     */
    protected void cancelEditing() {
        TableCellEditor ce = getCellEditor();
        if (ce != null) {
            ce.cancelCellEditing();
            setCellEditor(null);
        }
    }

    /**
     * Editing is cancelled before the change so an open editor's bounds never disagree with the
     * new row height.
     */
    @Override public void setRowHeight(int rowHeight) {
        cancelEditing();
        super.setRowHeight(rowHeight);
    }

    /**
     * Messaged by Swing when a column is moved. Lets the column move proceed
     * and then cancels any edit in progress.
     */
    @Override public void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        cancelEditing();
    }

    /**
     * Messaged by Swing when a column is removed. Lets the column removal
     * proceed and then cancels any edit in progress.
     */
    @Override public void columnRemoved(TableColumnModelEvent e) {
        super.columnRemoved(e);
        cancelEditing();
    }

    /**
     * Messaged by Swing when a column margin is changed. Lets the change
     * proceed, then cancels any edit in progress and adjusts the header size.
     */
    @Override public void columnMarginChanged(ChangeEvent e) {
        super.columnMarginChanged(e);
        cancelEditing();
        adjustHeaderSize();
    }

    public void focusGained (FocusEvent event) { }
    public void focusLost (FocusEvent event) { }

    // MouseMotionListener method implementations

    public void mouseDragged(MouseEvent event) {
        getTableHeader().repaint();
        cancelEditing();
    }

    public void mouseMoved(MouseEvent event) {
        editCell(event);
    }

    /**
     * Editing starts on hover, not on click. The mouse event goes to editCellAt so the editor can
     * decide from it whether to start.
     */
    void editCell(MouseEvent event) {
        Point point = event.getPoint();
        final int colIdx = columnAtPoint(point);
        final int rowIdx = rowAtPoint(point);
        if ((colIdx < 0 || rowIdx < 0) ||
            getValueAt(rowIdx, colIdx) == null) {
            // Cancel if not a valid cell, or even if the
            // cell is null, so that moving mouse over an
            // empty cell does not bring up editor
            cancelEditing();
        } else {
            editCellAt(rowIdx, colIdx, event);
        }
    }

    // MouseListener method implementations

    public void mouseClicked(MouseEvent event) {
        logger.info("## " + event);
        // Any click whose extended modifiers are not exactly BUTTON1_DOWN_MASK cancels editing,
        // including extra keys or other buttons.
        if (event.getModifiersEx() != MouseEvent.BUTTON1_DOWN_MASK) {
            cancelEditing();
        }
    }

    public void mouseEntered(MouseEvent event) { }
    public void mouseExited(MouseEvent event) { }
    public void mousePressed(MouseEvent event) { }
    public void mouseReleased(MouseEvent event) { }

    /**
     * index is a view column index; it is mapped to the model index and paired with that column's
     * comparator.
     */
    public void addSortColumn (int index, TableUtils.SortDirection dir) {
        EntityTableColumn etc = (EntityTableColumn)
            getColumnModel().getColumn(index);
        logger.info("Sorting column " + index + " " + etc.getHeaderValue() +
                    " " + dir);
        ((EntityTableModel)getModel()).
            addSortColumn(etc.getModelIndex(), dir, etc.getComparator());
        repaint();
    }

    public void clearSortColumns() {
        ((EntityTableModel)getModel()).clearSortColumns();
    }

    /**
     * A negative column clears all sorting at once, as the header popup does with -1 and a null
     * direction. Otherwise column is a model index, as the header's sort handler passes it, and
     * is mapped to its view column. Adding a sort column is queued to run after the current event
     * is handled.
     */
    public void sort (final int column, final TableUtils.SortDirection dir) {
        cancelEditing();

        if (column < 0) {
            clearSortColumns();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addSortColumn(convertColumnIndexToView(column), dir);
                }
            });
        }
    }

    private Timer timer = new Timer(10000, new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            cancelEditing();
        }
    });
}
