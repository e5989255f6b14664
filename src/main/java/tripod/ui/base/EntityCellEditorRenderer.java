package tripod.ui.base;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import tripod.core.Entity;

/**
 * Editor and renderer of one column, named by the entity field it shows. A cell value that is an
 * Entity shows the values of that field, separated by ", "; any other value (such as the field
 * value that EntityTableDescriptor gives) is shown as it is. A single instance acts as both, and
 * edits only while it is editable.
 */
public class EntityCellEditorRenderer extends AbstractCellEditor
    implements TableCellEditor, TableCellRenderer {

    private String field;
    private boolean editable = true;
    private Object value;
    private JLabel label = new JLabel ();
    private JTextField text = new JTextField ();

    public EntityCellEditorRenderer (String field) {
        this.field = field;
    }

    public void setEditable (boolean editable) { this.editable = editable; }
    public boolean isEditable () { return editable; }

    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean selected, boolean focus,
         int row, int column) {
        // Only selected cells paint a background, as in TokenCellEditorRenderer.
        label.setOpaque(selected);
        label.setBackground(selected ? table.getSelectionBackground()
                            : table.getBackground());
        label.setForeground(selected ? table.getSelectionForeground()
                            : table.getForeground());
        label.setFont(table.getFont());
        label.setText(toString (value));
        return label;
    }

    public Component getTableCellEditorComponent
        (JTable table, Object value, boolean selected, int row, int column) {
        this.value = value;
        text.setFont(table.getFont());
        text.setText(toString (value));
        return text;
    }

    /**
     * An unchanged text gives back the value it started from, so an edit begun and ended without
     * typing changes nothing. A changed text is set on the entity, which is returned, or is
     * returned as the new value.
     */
    public Object getCellEditorValue () {
        String s = text.getText();
        if (s.equals(toString (value)))
            return value;
        if (value instanceof Entity) {
            ((Entity)value).set(field, s);
            return value;
        }
        return s;
    }

    @Override public boolean isCellEditable (EventObject event) {
        return editable;
    }

    protected String toString (Object value) {
        if (value instanceof Entity) {
            StringBuilder sb = new StringBuilder ();
            for (Object v : ((Entity)value).get(field, new Object[0])) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(v);
            }
            return sb.toString();
        }
        return value != null ? value.toString() : "";
    }
}
