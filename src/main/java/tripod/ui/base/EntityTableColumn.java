package tripod.ui.base;

import java.util.Comparator;

import javax.swing.table.TableColumn;

/**
 * A view column of an EntityTable over one column of an EntityTableModel. A column factory may
 * give several of them for one model column, each with its own comparator.
 */
public class EntityTableColumn extends TableColumn {
    private EntityTableModel model;

    public EntityTableColumn (int modelIndex, EntityTableModel model) {
        super (modelIndex);
        this.model = model;
    }

    public EntityTableModel getTableModel () { return model; }

    public boolean isVisible () { return true; }

    /**
     * The order used when the table is sorted on this column: by default the values' natural
     * order, nulls last; values that are not Comparable compare as equal. A column factory may
     * override this.
     */
    public Comparator getComparator () {
        return Comparator.nullsLast((a, b) -> a instanceof Comparable && b instanceof Comparable
                                    ? ((Comparable)a).compareTo(b) : 0);
    }
}
