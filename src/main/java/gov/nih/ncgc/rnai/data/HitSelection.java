package gov.nih.ncgc.rnai.data;

/**
 * <p/>
 *         A container class that holds indices associated
 *         with the user-selected hit
 */
public class HitSelection {
    /**
     * Names one well by plate id string, row and column. Fields are fixed after construction.
     */
    String plateId;
    int row, col;

    public HitSelection(String plateId, int row, int col) {
        this.plateId = plateId;
        this.row = row;
        this.col = col;
    }

    public String getPlateId() {
        return this.plateId;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
