package tripod.ui.base;

/**
 * Supplies the extra texts shown with a grid cell at index.
 */
public interface GridCellAnnotator {
    /**
     * annotation after cell
     */
    public String getGridCellAnnotation (Grid grid, Object value, int index);
    /**
     * badge annotation for cell
     */
    public String getGridCellBadgeAnnotation (Grid grid, Object value, int index);
}
