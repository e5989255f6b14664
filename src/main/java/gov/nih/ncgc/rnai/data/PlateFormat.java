/*
 * Standard microplate formats with their row and column counts; e.g. F384 is 16 rows by 24
 * columns, or 384 wells.
 */
package gov.nih.ncgc.rnai.data;

/**
 *         The enum for setting the plate format
 */
public enum PlateFormat {
    F96(8, 12),
    F384(16, 24),
    F1536(32, 48);
    private int row;
    private int col;

    PlateFormat(int r, int c) {
        this.row = r;
        this.col = c;
    }

    public int getRowCount() {
        return this.row;
    }

    public int getColCount() {
        return this.col;
    }
}
