/*
 * Adds a popup menu to a table header, with a "Clear sorting" item followed by one checkbox item
 * per column that hides or shows that column. The decorator listens for mouse events on the header
 * and for changes to the table's column model. Each column added to that model gets a checkbox
 * item that holds the column under COLUMN_KEY, and toggling the item removes or re-adds the
 * column. The header's table must be an EntityTable whose columns are EntityTableColumns, or the
 * casts throw ClassCastException.
 */
package tripod.ui.base;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class EntityTableHeaderDecorator
    implements MouseListener, ActionListener, TableColumnModelListener {

    private static final String COLUMN_KEY = ".TableColumn";

    /**
     * The new instance is reachable only through the listeners its constructor registers, so
     * nothing is returned.
     */
    public static void decorate (JTableHeader header) {
        new EntityTableHeaderDecorator(header);
    }

    private JPopupMenu popup;
    private JTableHeader header;

    /**
     * The header must already belong to a table, since header.getTable() is used to reach the
     * column model.
     */
    private EntityTableHeaderDecorator (JTableHeader header) {
        this.header = header;

        popup = new JPopupMenu();
        JMenuItem mi;
        popup.add(mi = new JMenuItem("Clear sorting"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent event) {
                // Clears the header's sort indicator first, then the model's sort order. The
                // mac_widgets header keeps its sorted column and direction in these client
                // properties (its TableHeaderUtils has no method to clear them).
                header.putClientProperty("EPJTableHeader.selectedColumn", null);
                header.putClientProperty("EPJTableHeader.sortDirection", null);
                ((EntityTable)header.getTable()).sort(-1, null);
            }
        });
        popup.addSeparator();

        header.addMouseListener(this);
        header.getTable().getColumnModel().addColumnModelListener(this);
    }

    /**
     * A hidden column keeps its menu item, because columnRemoved does nothing, so it can be shown
     * again. Showing it calls addColumn, which places it at the right end and fires columnAdded;
     * that method finds the existing item and adds no duplicate. The last remaining column cannot
     * be hidden, and its checkbox is set back to selected.
     */
    public void actionPerformed (ActionEvent event) {
        JComponent jc = (JComponent)event.getSource();
        EntityTableColumn col =
            (EntityTableColumn)jc.getClientProperty(COLUMN_KEY);
        if (col != null) {
            if (((JCheckBoxMenuItem) jc).isSelected()) {
                header.getTable().getColumnModel().addColumn(col);
                header.repaint();
            } else if (header.getTable().getColumnCount() > 1) {
                // cannot remove all columns
                header.getTable().getColumnModel().removeColumn(col);
            }
            else ((JCheckBoxMenuItem)jc).setSelected(true);
        }
    }

    /**
     * Press, release and click are checked because which mouse event reports isPopupTrigger
     * depends on the platform.
     */
    public void mouseClicked (MouseEvent event) { showPopup(event); }
    public void mouseEntered (MouseEvent event) { }
    public void mouseExited (MouseEvent event) { }
    public void mousePressed (MouseEvent event) { showPopup(event); }
    public void mouseReleased (MouseEvent event) { showPopup(event); }

    /**
     * The event's coordinates are relative to the header, the component this listener is attached
     * to.
     */
    void showPopup (MouseEvent event) {
        if (!event.isPopupTrigger()) return;
        popup.show(header, event.getX(), event.getY());
    }

    // TableColumnModelListener interface methods
    public void columnAdded (TableColumnModelEvent event) {
        // The separator and the Clear sorting item hold no column, so only checkbox items can
        // match, and the match is by identity.
        EntityTableColumn col = (EntityTableColumn) ((TableColumnModel)
            event.getSource()).getColumn(event.getToIndex());
        Component[] comps = popup.getComponents();
        for (Component c : comps) {
            JComponent com = (JComponent) c;
            if (col == com.getClientProperty(COLUMN_KEY))
                return; // column already added
        }

        // The header value must be a String, or the cast throws ClassCastException; the checkbox
        // starts checked when the column is visible.
        JMenuItem menu = new JCheckBoxMenuItem((String) col.getHeaderValue());
        menu.putClientProperty(COLUMN_KEY, col);
        menu.setSelected(col.isVisible());
        menu.addActionListener(this);
        popup.add(menu);
    }

    public void columnMarginChanged (ChangeEvent event) { }
    public void columnMoved (TableColumnModelEvent event) { }
    public void columnRemoved (TableColumnModelEvent event) { }
    public void columnSelectionChanged (ListSelectionEvent event) { }
}
