/*
 * Plain mutable holder for one assay record made of four strings and two ints, filled by the
 * six-argument constructor or field by field after the no-argument one. It performs no checks or
 * conversions, so getters return exactly what was stored, and the package-private fields can also
 * be read and written directly by other classes in this package.
 */
package gov.nih.ncgc.imaging;

public class MolDevAssay {
    
    String assayName;
    String settingsName;
    String tableId;
    String shapeTableName;
    int assayId;
    int toDelete;
    
    public MolDevAssay(String assayName, String settingsName,
                       String tableId, String shapeTableName,
                       int assayId, int toDelete) {
        this.assayName = assayName;
        this.settingsName = settingsName;
        this.tableId = tableId;
        this.shapeTableName = shapeTableName;
        this.assayId = assayId;
        this.toDelete = toDelete;
    }
    
    /**
     * Leaves the strings null and the ints 0 until the setters are called.
     */
    public MolDevAssay(){
        
    }
    
    public String getAssayName() {
        return assayName;
    }
    
    public void setAssayName(String assayName) {
        this.assayName = assayName;
    }
    
    public String getSettingsName() {
        return settingsName;
    }
    
    public void setSettingsName(String settingsName) {
        this.settingsName = settingsName;
    }
    
    public String getTableId() {
        return tableId;
    }
    
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }
    
    public String getShapeTableName() {
        return shapeTableName;
    }
    
    public void setShapeTableName(String shapeTableName) {
        this.shapeTableName = shapeTableName;
    }
    
    public int getAssayId() {
        return assayId;
    }
    
    public void setAssayId(int assayId) {
        this.assayId = assayId;
    }
    
    public int getToDelete() {
        return toDelete;
    }
    
    public void setToDelete(int toDelete) {
        this.toDelete = toDelete;
    }
}
