/*
 * Identifies a plate by barcode and runset, with an optional description, vendor name, vendor
 * barcode, format, load order and exclude flag. The description string decides the plate's role
 * through exact, case-sensitive matches. toString shows the plate as barcode/runset.
 */
package gov.nih.ncgc.rnai.data;

/**
 * <p/>
 *         The basic information of the NCGC plate identification
 */
public class PlateId {
    String barcode = null;
    String runset = null;
    String description = null;
    String vendor = null;
    String vbarcode; // vendor barcode
    PlateFormat format = null;
    /**
     * Stays -1 when the two-argument constructor is used; that constructor also leaves
     * description, vendor, vendor barcode and format null.
     */
    int loadOrder = -1;
    boolean exclude = false;

    public PlateId(String barcode, String runset, String description, String vendorNick, String vbarcode,
                   PlateFormat fmt, int loadOrder, boolean exclude) {
        this.barcode = barcode;
        this.runset = runset;
        this.description = description;
        this.loadOrder = loadOrder;
        this.exclude = exclude;
        this.vendor = vendorNick;
        this.vbarcode = vbarcode;
        this.format = fmt;
    }

    public PlateId(String barcode, String runset) {
        this.barcode = barcode;
        this.runset = runset;
    }

    public PlateFormat getFormat() {
        return format;
    }

    /**
     * These role checks call equals on description, so they need a non-null description; after the
     * two-argument constructor they throw NullPointerException.
     */
    public boolean isBackground() {
        return description.equals("background");
    }

    public boolean isControl() {
        return description.equals("control");
    }

    public boolean isSample() {
        return description.equals("sample");
    }

    public boolean isFollowUp() {
        return description.equals("followup");
    }

    public String getVendor() {
        return vendor;
    }

    public String getVbarcode() {
        return vbarcode;
    }

    public String getDescription() {
        return description;
    }

    public int getLoadOrder() {
        return loadOrder;
    }

    public boolean isExclude() {
        return exclude;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getRunset() {
        return runset;
    }

    /**
     * E.g. barcode "P001" and runset "R1" give "P001/R1".
     */
    public String toString() {
        return barcode + "/" + runset;
    }
}
