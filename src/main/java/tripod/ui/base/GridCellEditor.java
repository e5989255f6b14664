package tripod.ui.base;

import java.awt.Component;

import javax.swing.CellEditor;

/**
 * Editor counterpart of GridCellRenderer. The stop, cancel and listener methods come from
 * javax.swing.CellEditor.
 */
public interface GridCellEditor extends CellEditor {
    /**
     * Sets the value of the current cell to be edited.
     *
     * @param value is the value that should be cast and edited.
     * @param isSelected true if the cell is to be renderer with selection highlighting
     * @param index the row index of the cell being drawn.  When drawing the header,
     * the index is -1.
     * @return the component used for drawing the cell.  Must not be null.
     */
    public Component getGridCellEditorComponent(Grid grid,
                                                Object value,
                                                boolean isSelected,
                                                int index);
}
