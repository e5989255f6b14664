/*
 * Holds a plate's readings as a list of layers, each an nrow-by-ncol grid of boxed Doubles, along
 * with per-layer background values, layer names and an image-stack path. Each constructor goes
 * through the four-argument one, which wraps the barcode in a PlateId and creates empty layer and
 * background lists. Each addData call then appends one layer, so layer indices follow call order.
 * DataLoader reads these layers, names and background values when it writes plate data and layer
 * rows.
 */
package gov.nih.ncgc.rnai.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IncellPlateData extends AbstractPlateData implements PlateData {

    private List< Double[][]> layers;

    private String [] layerNames;

    private String vplateId;
    private int plateNumber;
    private int plateRepeat;
    private Date measureDate;
    private List<Double> background = null;
    private String aquisitionProtocol = null;

    public Double getBackground (int i) {
        // Returns null when no background was added, which DataLoader checks at index 0 to decide
        // whether to write a background column; otherwise i must be below the number added.
        if (background.size() == 0)
            return null;

        return background.get(i);
    }

    public String getAquisitionProtocol () {
        return aquisitionProtocol;
    }

    public void setAquisitionProtocol (String aquisitionProtocol) {
        this.aquisitionProtocol = aquisitionProtocol;
    }

    public String getImageStackPath() {
        return imageStackPath;
    }

    public void setImageStackPath(String imageStackPath) {
        this.imageStackPath = imageStackPath;
    }

    private String imageStackPath = null;


    public void addBackground (Double background) {
        this.background.add(background);
    }



    public int getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(int plateNumber) {
        this.plateNumber = plateNumber;
    }



    public IncellPlateData (String plateid, String vplateId, int nrow, int ncol) {

        this.plateid = new PlateId(plateid,null);
        this.vplateId = vplateId;
        this.nrow = nrow;
        this.ncol = ncol;
        layers = new ArrayList<Double[][]>();
        background = new ArrayList<Double>();

    }

    public IncellPlateData (String plateid, int nrow, int ncol) {

        this(plateid, null,nrow,ncol);
    }

    public IncellPlateData (int nrow, int ncol) {
        this(null,null,nrow,ncol);

    }

    public void addData (double[][] data) {


        // Copies the first nrow rows and ncol columns into a new boxed array, so the caller's
        // array is not kept; a smaller input throws ArrayIndexOutOfBoundsException.
        Double [][] ddata = new Double[nrow][ncol];


        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                ddata[i][j] = data[i][j];
            }
        }

        layers.add(ddata);


    }


    public int getNumLayer () {
        return layers.size();

    }

    public String[] getLayerNames () {
        return layerNames;
    }

    public void setLayerNames (String [] layerNames) {
        this.layerNames = new String[layerNames.length];
        System.arraycopy(layerNames,0,this.layerNames,0,layerNames.length);

    }

    public Double [][] getData (int whichLayer) {
        return layers.get(whichLayer);
    }


    public String getVendorPlateId() {
        return vplateId;
    }

    public void setVendorPlateId(String vplateId) {
        this.vplateId = vplateId;
    }
}
