/*
 * Holds one follow-up result row. This covers identifiers and text, the plate position, a fitted
 * curve's hill, zero, inf, ac50 and curve class, the fold change and AUC, and a response array of
 * fixed size. The response count is fixed at construction, and setResp copies values into that
 * array rather than replacing it.
 */
package gov.nih.ncgc.rnai.data;

/**
 * <p/>
 *
 * The follow up data table
 */
public class FollowUpData {
    String vendorId, plateSeries, symbol, sequence, protocolName;
    /**
     * npoint fixes the length of resp for the whole life of the object.
     */
    int ncgcidr, geneid, row, col, npoint, curveClass;
    double hill, zero, inf, ac50, foldChange, auc;
    double[] resp;

    public FollowUpData(int npoint) {
        this.npoint = npoint;
        resp = new double[npoint];
    }

    public double getAuc() {
        return auc;
    }

    public void setAuc(double auc) {
        this.auc = auc;
    }

    public int getGeneid() {
        return geneid;
    }

    public void setGeneid(int geneid) {
        this.geneid = geneid;
    }

    public double getFoldChange() {
        return foldChange;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setFoldChange(double foldChange) {
        this.foldChange = foldChange;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setPlateSeries(String plateSeries) {
        this.plateSeries = plateSeries;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setHill(double hill) {
        this.hill = hill;
    }

    public void setZero(double zero) {
        this.zero = zero;
    }

    public void setInf(double inf) {
        this.inf = inf;
    }

    public void setAc50(double ac50) {
        this.ac50 = ac50;
    }

    public void setNcgcidr(int ncgcidr) {
        this.ncgcidr = ncgcidr;
    }

    /**
     * Copies resp.length values into the existing array, so an input longer than npoint throws,
     * and a shorter one leaves the later points as they were (zero at first); e.g. npoint 11 with
     * 8 values fills indices 0 to 7.
     */
    public void setResp(double[] resp) {
        System.arraycopy(resp, 0, this.resp, 0, resp.length);
    }

    public String getPlateSeries() {
        return plateSeries;
    }

    public int getNumResp() {
        return npoint;
    }

    public int getNcgcidr() {
        return ncgcidr;
    }

    public double getHill() {
        return hill;
    }

    public double getZero() {
        return zero;
    }

    public double getInf() {
        return inf;
    }

    public double getAc50() {
        return ac50;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * Returns the internal array, so writes through it change this object.
     */
    public double[] getResp() {
        return resp;
    }

    public int getCurveClass() {
        return curveClass;
    }

    public void setCurveClass(int curveClass) {
        this.curveClass = curveClass;
    }
}
