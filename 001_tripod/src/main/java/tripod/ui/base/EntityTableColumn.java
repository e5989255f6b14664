package tripod.ui.base;

import java.util.Comparator;

import javax.swing.table.TableColumn;

/**
 * A view column of an EntityTable over one column of an EntityTableModel. A column factory may
 * give several of them for one model column, each with its own comparator.
 */
public class EntityTableColumn extends TableColumn {
    private EntityTableModel model;
    private boolean visible = true;

    public EntityTableColumn (int modelIndex, EntityTableModel model) {
        super (modelIndex);
        this.model = model;
    }

    public EntityTableModel getTableModel () { return model; }

    public boolean isVisible () { return visible; }
    public void setVisible (boolean visible) {
        this.visible = visible;
    }

    /**
     * The order used when the table is sorted on this column. The default null leaves the rows
     * in their order; a column factory overrides this to make its columns sortable.
     */
    public Comparator getComparator () { return null; }
}
