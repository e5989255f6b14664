package tripod.ui.base;

import java.awt.Component;

/**
 * Supplies the component that draws one grid cell. The index is -1 for the header, so
 * implementations must accept that value.
 */
public interface GridCellRenderer {
    /**
     * Returns the component used for drawing the cell.  This method is
     * used to configure the renderer appropriately before drawing.
     *
     * @param value the value of the cell to be rendered
     * @param isSelected true if the cell is to be renderer with selection highlighting
     * @param index the row index of the cell being drawn.  When drawing the header,
     * the index is -1.
     * @return the component used for drawing the cell.  Must not be null.
     */
    public Component getGridCellRendererComponent (Grid grid,
                                                   Object value,
                                                   boolean isSelected,
                                                   int index);
}
