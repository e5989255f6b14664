/*
 * Contract for one plate's measurements: its dimensions, NCGC and vendor ids, layered well-level
 * data, layer names, control, background and exclusion flags, background values, source file and
 * measurement date.
 */
package gov.nih.ncgc.rnai.data;

import java.util.Date;

/**
 * <p/>
 *         The simple representation of plate data
 */
public interface PlateData {

    /**
     * Each layer is a grid of nrow by ncol values, indexed from 0 up to getNumLayer() minus one.
     */
    public Double[][] getData(int whichLayer); // sirna level
    
    /**
     * Adds a layer from a primitive grid; getNumLayer grows by one for each call.
     */
    public void addData(double[][] data); // sirna level
    
    public PlateId getPlateId();
    
    public String getVendorPlateId();
    
    public void setVendorPlateId(String vendorPlateId);
    
    public void setPlateId(PlateId plateId);
    
    public int getNrow();
    
    public int getNcol();
        
    public int getNumLayer();
    
    public String[] getLayerNames();
    
    public void setLayerNames(String[] layerNames);
    
    public boolean isControlPlate();    
    
    public boolean isBackgroundPlate();
    
    public void setIsControlPlate(boolean isControl);
    
    public void setIsBackgroundPlate(boolean isBgPlate);
    
    /**
     * Index i picks one background value; EnvisionPlateData returns null when it holds none.
     */
    public Double getBackground(int i);  

    public boolean isExcluded();
    
    public void setIsExcluded(boolean isExcluded);
    
    public void setSourceFileName(String fileName);
    
    public String getSourceFileName();
    
    public Date getMeasureDate();
    
    public void setMeasureDate(Date measureDate);
}
