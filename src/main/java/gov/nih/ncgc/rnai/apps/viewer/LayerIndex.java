/*
 * Identifies one layer of a plate's data by an integer index, along with a display name, a
 * description, a processed flag and a list of TypeIndex entries. Ordering, equality and hashing
 * all use only the index. Two layers with the same index but different names therefore count as
 * the same in sets, maps and sorts.
 */
package gov.nih.ncgc.rnai.apps.viewer;

import gov.nih.ncgc.rnai.data.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 *         For an experiment run, this is the collection of data representation
 *         of the same plate
 */
public class LayerIndex implements Comparable {

    /**
     * The only key used by compareTo, equals and hashCode.
     */
    int layerIndex;
    // this is also internally used as display name
    String layerName = null;
    String description = "";
    // processed layer contains the results from the analysis
    boolean isProcessed = false;
    /**
     * Starts empty; callers fill it through the list that getTypeIndices returns.
     */
    List<TypeIndex> types;

    public LayerIndex(int layerIndex, String layerName) {
        this(layerIndex, layerName, false);
    }

    public LayerIndex(int layerIndex, String layerName, boolean isProcessed) {
        this.layerIndex = layerIndex;
        this.layerName = layerName;
        this.isProcessed = isProcessed;
        this.types = new ArrayList<TypeIndex>();
    }

    public List<TypeIndex> getTypeIndices() {
        return types;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getLayerName() {
        return layerName;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    /**
     * Gives the index, a space and then the name, e.g. index 2 named "norm" yields "2 norm".
     */
    public String toString() {
        if (layerIndex == Constants.LAYER_RAW) {
            return layerIndex + " " + layerName;
        } else return layerIndex + " " + layerName;
    }

    /**
     * Orders layers by ascending index; the cast has no type check, so passing a non-LayerIndex
     * argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        int li_o = ((LayerIndex) o).layerIndex;
        if (this.layerIndex < li_o) return -1;
        else if (this.layerIndex == li_o) return 0;
        else return 1;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LayerIndex)) return false;
        return (this.layerIndex == ((LayerIndex) o).getLayerIndex());
    }

    public int hashCode() {
        return layerIndex;
    }
}
