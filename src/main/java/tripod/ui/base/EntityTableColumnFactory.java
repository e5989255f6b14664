/*
 * Callback that builds the table columns for one model column index.
 */
package tripod.ui.base;

public interface EntityTableColumnFactory {
    EntityTableColumn[] createColumns (int columnIndex,
                                       EntityTableModel tableModel);
}
