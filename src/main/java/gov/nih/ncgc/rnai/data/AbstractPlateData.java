/*
 * Shared base for PlateData implementations. It holds the plate's dimensions, plate id,
 * measurement date and source file name, plus the control, background and excluded flags, each
 * with a plain getter and setter. Subclasses supply the layer data, vendor id, layer names and
 * background values that the interface asks for.
 */
package gov.nih.ncgc.rnai.data;

import java.util.Date;

public abstract class AbstractPlateData implements PlateData {
    /**
     * Grid dimensions; subclasses size each data layer from these.
     */
    protected int nrow, ncol;
    protected Date measureDate;
    /**
     * The flags start false and change only through their setters here, separately from what the
     * PlateId description says.
     */
    protected boolean controlPlate = false;

    protected boolean bgPlate = false;
    protected boolean excluded = false;
    protected PlateId plateid;
    protected String sourceFileName = null;

    public void setIsControlPlate(boolean isControl) {
        this.controlPlate = isControl;
    }

    public Date getMeasureDate() {
        return measureDate;
    }

    public void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setIsExcluded(boolean isExcluded) {
        this.excluded = isExcluded;
    }

    public void setSourceFileName(String fileName) {
        this.sourceFileName = fileName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setNrow(int nrow) {
        this.nrow = nrow;
    }

    public void setNcol(int ncol) {
        this.ncol = ncol;
    }

    public void setPlateId(PlateId plateId) {
        this.plateid = plateId;
    }

    public int getNcol() {
        return ncol;
    }

    public boolean isControlPlate() {
        return controlPlate;
    }

    public int getNrow() {
        return nrow;
    }

    public PlateId getPlateId() {
        return this.plateid;
    }

    public void setIsBackgroundPlate(boolean isBgPlate) {
        this.bgPlate = isBgPlate;
    }

    public boolean isBackgroundPlate() {
        return bgPlate;
    }
}
