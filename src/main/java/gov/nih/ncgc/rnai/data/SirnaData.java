/*
 * Holds one siRNA well reading: the sequence, gene, signal value, plate id string, row and column,
 * optional identifiers and Entrez id, and a selection flag. Instances sort by their sequence
 * string, so a sorted list places identical sequences next to each other.
 */
package gov.nih.ncgc.rnai.data;

/**
 * <p/>
 * The sirna level data
 */
public class SirnaData implements Comparable {
    private String seq, gene;
    private double signal;
    /**
     * Starts false, and only setSelected changes it.
     */
    private boolean selected = false;
    private String plateId;
    /**
     * The well's row and column on its plate, stored as given.
     */
    private int rowidx, colidx;
    private String ncgcidr, vendorCatalogId;
    /**
     * Boxed so it can be null; the six- and eight-argument constructors leave it null.
     */
    private Long entrezId;

    /**
     * Leaves ncgcidr, the vendor catalog id and the Entrez id null.
     */
    public SirnaData(String seq, String gene, double signal, String plateId,
                     int row, int col) {
        this(seq, gene, signal, plateId, row, col, null, null);
    }

    public SirnaData(String seq, String gene, double signal, String plateId,
                     int row, int col, String ncgcidr, String vendorCatalogId) {
        this.seq = seq;
        this.gene = gene;
        this.signal = signal;
        this.plateId = plateId;
        this.rowidx = row;
        this.colidx = col;
        this.ncgcidr = ncgcidr;
        this.vendorCatalogId = vendorCatalogId;
        this.entrezId = null;
    }

    /**
     * Same as the eight-argument constructor, but it also sets entrezId.
     */
    public SirnaData(String seq, String gene, double signal, String plateId, int row, int col, String ncgcidr, String vendorCatalogId, Long entrezId) {
        this.seq = seq;
        this.gene = gene;
        this.signal = signal;
        this.plateId = plateId;
        this.rowidx = row;
        this.colidx = col;
        this.ncgcidr = ncgcidr;
        this.vendorCatalogId = vendorCatalogId;
        this.entrezId = entrezId;
    }

    public String getNcgcidr() {
        return ncgcidr;
    }

    public void setNcgcidr(String ncgcidr) {
        this.ncgcidr = ncgcidr;
    }

    public String getVendorCatalogId() {
        return vendorCatalogId;
    }

    public void setVendorCatalogId(String vendorCatalogId) {
        this.vendorCatalogId = vendorCatalogId;
    }

    public String getPlateId() {
        return plateId;
    }

    public void setPlateId(String plateId) {
        this.plateId = plateId;
    }

    public int getRowidx() {
        return rowidx;
    }

    public void setRowidx(int rowidx) {
        this.rowidx = rowidx;
    }

    public int getColidx() {
        return colidx;
    }

    public void setColidx(int colidx) {
        this.colidx = colidx;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getGene() {
        return gene;
    }

    public void setGene(String gene) {
        this.gene = gene;
    }

    public double getSignal() {
        return signal;
    }

    public void setSignal(double signal) {
        this.signal = signal;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Orders lexicographically by seq, e.g. "ACG" before "AGC"; a null seq on either side throws
     * NullPointerException, and a non-SirnaData argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        return this.seq.compareTo(((SirnaData) o).getSeq());
    }

    public Long getEntrezId() {
        return entrezId;
    }

    public void setEntrezId(Long entrezId) {
        this.entrezId = entrezId;
    }
}
