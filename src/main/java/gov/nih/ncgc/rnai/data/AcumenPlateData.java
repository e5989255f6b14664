/*
 * Stores one plate's measurements as a stack of nrow by ncol layers, addressed by position in the
 * order they were added, together with a list of background values, optional layer names and a
 * vendor plate id. Every constructor chains to the four-argument one, which sets up empty layer
 * and background lists.
 */
package gov.nih.ncgc.rnai.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AcumenPlateData extends AbstractPlateData implements PlateData {
    private List<Double[][]> layers;
    private String [] layerNames;
    private String vplateId;
    private int plateNumber;
    private int plateRepeat;
    private Date measureDate;
    private List<Double> background = null;
    /**
     * Returns null only while no background has been added; otherwise an index past the end of the
     * list throws IndexOutOfBoundsException.
     */
    public Double getBackground(int i) {
        if (background.size() == 0) return null;
        return background.get(i);
    }

    public void addBackground(Double background) {
        this.background.add(background);
    }

    public int getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(int plateNumber) {
        this.plateNumber = plateNumber;
    }

    public AcumenPlateData(String plateid, String vplateId, int nrow, int ncol) {
        this.plateid = new PlateId(plateid, null);
        this.vplateId = vplateId;
        this.nrow = nrow;
        this.ncol = ncol;
        this.layers = new ArrayList<Double[][]>();
        this.background = new ArrayList<Double>();
    }

    public AcumenPlateData(String plateid, int nrow, int ncol) {
        this(plateid, null, nrow, ncol);
    }

    public AcumenPlateData(int nrow, int ncol) {
        this(null, null, nrow, ncol);
    }

    /**
     * Boxes the first nrow rows and ncol columns into a new array. A smaller input throws
     * ArrayIndexOutOfBoundsException, and extra cells are ignored.
     */
    public void addData(double[][] data) {
        Double ddata [][] = new Double [nrow][ncol];
        for (int i=0;i<nrow;++i){
            for (int j=0;j<ncol;++j) {
                ddata[i][j] = data[i][j];
            }
        }
        layers.add(ddata);
    }

    /**
     * Stores the given array itself, without copying it or checking its size, so later changes by
     * the caller show through.
     */
    public void addData(Double[][] data) {
        layers.add(data);
    }

    public int getNumLayer() {
        return layers.size();
    }

    /**
     * Null until setLayerNames is called; returns the internal array, not a copy.
     */
    public String [] getLayerNames () {
        return layerNames;
    }

    public void setLayerNames(String[] layerNames) {
        // Copies the names so that later changes to the caller's array do not affect this plate.
        this.layerNames = new String[layerNames.length];
        System.arraycopy(layerNames, 0, this.layerNames, 0, layerNames.length);
    }

    public Double[][] getData(int whichLayer) {
        return layers.get(whichLayer);
    }

    public String getVendorPlateId() {
        return vplateId;
    }

    public void setVendorPlateId(String vplateId) {
        this.vplateId = vplateId;
    }
}
