/*
 * Holds the readings of one plate as a list of layers, each a Double grid of nrow by ncol. It also
 * keeps a vendor plate id, layer names, the plate number and repeat, instrument readings for
 * chamber temperature, humidity and ambient at start and end, and a list of background values.
 * addData copies a primitive grid into a new boxed grid and appends it. Layers are therefore
 * numbered in the order they were added, and getData(i) returns the i-th one.
 */
package gov.nih.ncgc.rnai.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p/>
 *         This class holds data read from Perkin-Elmer EnVision vendor data files
 *         
 */
public class EnvisionPlateData extends AbstractPlateData implements PlateData {
    private String vplateId; // vendor plate id
    private List<Double[][]> layers;
    private String[] layerNames;
    private int plateNumber, plateRepeat;
    private Date measureDate;
    private double chamberTempStart, chamberTempEnd,
            humidityStart, humidityEnd,
            ambientStart, ambientEnd;

    /**
     * Background values kept in the order addBackground received them; the constructor sets this
     * to an empty list.
     */
    private List<Double> background = null;

    /**
     * Returns null when no background value has been added; otherwise i must be below the number
     * added, or get throws.
     */
    public Double getBackground(int i) {
        if (background.size() == 0)
            return null;
        return background.get(i);
    }

    public void addBackground(Double background) {
        this.background.add(background);
    }

    public double getChamberTempStart() {
        return chamberTempStart;
    }

    public void setChamberTempStart(double chamberTempStart) {
        this.chamberTempStart = chamberTempStart;
    }

    public double getChamberTempEnd() {
        return chamberTempEnd;
    }

    public void setChamberTempEnd(double chamberTempEnd) {
        this.chamberTempEnd = chamberTempEnd;
    }

    public double getHumidityStart() {
        return humidityStart;
    }

    public void setHumidityStart(double humidityStart) {
        this.humidityStart = humidityStart;
    }

    public double getHumidityEnd() {
        return humidityEnd;
    }

    public void setHumidityEnd(double humidityEnd) {
        this.humidityEnd = humidityEnd;
    }

    public double getAmbientStart() {
        return ambientStart;
    }

    public void setAmbientStart(double ambientStart) {
        this.ambientStart = ambientStart;
    }

    public double getAmbientEnd() {
        return ambientEnd;
    }

    public void setAmbientEnd(double ambientEnd) {
        this.ambientEnd = ambientEnd;
    }

    public int getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(int plateNumber) {
        this.plateNumber = plateNumber;
    }

    public int getPlateRepeat() {
        return plateRepeat;
    }

    public void setPlateRepeat(int plateRepeat) {
        this.plateRepeat = plateRepeat;
    }

    /**
     * Every other constructor delegates here, so the layers and background lists are never null.
     */
    public EnvisionPlateData(PlateId plateid, String vplateId, int nrow, int ncol) {
        this.plateid = plateid;
        this.vplateId = vplateId;
        this.nrow = nrow;
        this.ncol = ncol;
        layers = new ArrayList<Double[][]>();
        background = new ArrayList<Double>();
    }

    public EnvisionPlateData(PlateId plateid, int nrow, int ncol) {
        this(plateid, null, nrow, ncol);
    }

    public EnvisionPlateData(int nrow, int ncol) {
        this(null, null, nrow, ncol);
    }

    public void setVendorPlateId(String vplateId) {
        this.vplateId = vplateId;
    }

    /**
     * Reads only the first nrow rows and ncol columns of data, so a smaller input array throws
     * ArrayIndexOutOfBoundsException and a larger one is cut down; e.g. on a 16x24 plate it reads
     * data[0..15][0..23].
     */
    public void addData(double[][] data) {
        Double[][] ddata = new Double[nrow][ncol];
        for (int i = 0; i < nrow; ++i)
            for (int j = 0; j < ncol; ++j)
                ddata[i][j] = data[i][j];
        layers.add(ddata);
    }

    public int getNumLayer() {
        return layers.size();
    }

    /**
     * Returns the stored grid itself, so writes into it change the layer.
     */
    public Double[][] getData(int whichLayer) {
        return layers.get(whichLayer);
    }

    public String getVendorPlateId() {
        return vplateId;
    }

    /**
     * Null until setLayerNames is called.
     */
    public String[] getLayerNames() {
        return layerNames;
    }

    /**
     * Stores a copy, so later changes to the caller's array have no effect here; a null argument
     * throws NullPointerException.
     */
    public void setLayerNames(String[] layerNames) {
        this.layerNames = new String[layerNames.length];
        System.arraycopy(layerNames, 0, this.layerNames, 0, layerNames.length);
    }
}
