/*
 * Renders a table cell holding an EntityTableModel.RowStatus as a status icon from the shared
 * IconFactory. The label follows the table's selection colours and is opaque only when selected,
 * and a null value shows the "none" icon.
 */
package tripod.ui.base;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import tripod.ui.main.IconFactory;

public class StatusTableCellRenderer extends JLabel
    implements TableCellRenderer {

    private IconFactory icons = IconFactory.getInstance();
    private EntityTableModel.RowStatus status;
    
    public StatusTableCellRenderer () {
        setOpaque(false);
        setLayout(new BorderLayout ());
        setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
    }

    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean isSelected, boolean hasFocus,
         int row, int column) {

        // Opaque only when selected, so unselected cells let the table's own painting show.
        if (isSelected) {
            setOpaque(true);
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        }
        else {
            setOpaque(false);
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        
        // A null value shows the "none" icon; ROW_OK, ROW_MODIFIED and ROW_NOEDIT map to the
        // available, partial and unavailable icons.
        if (value == null) {
            setIcon(icons.getIcon("Icon.status.none"));
        }
        else {
            EntityTableModel.RowStatus s = (EntityTableModel.RowStatus)value;
            switch (s) {
            case ROW_OK:
                setIcon(icons.getIcon("Icon.status.available"));
                break;
                
            case ROW_MODIFIED:
                setIcon(icons.getIcon("Icon.status.partial"));
                break;
                
            case ROW_NOEDIT:
                setIcon(icons.getIcon("Icon.status.unavailable"));
                break;
            }
            status = s;
        }
        return this;
    }
}
