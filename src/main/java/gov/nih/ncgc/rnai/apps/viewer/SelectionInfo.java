/*
 * Names one selection and ties it to a protocol, a default flag, and a layer and type index pair.
 * toString shows just the selection name, and sorting orders instances by that name.
 */
package gov.nih.ncgc.rnai.apps.viewer;

/**
 * <p/>
 * For each data representation space, there is a <code>SelectionInfo</code> object
 */
public class SelectionInfo implements Comparable {
    String selectionName;
    String protocolName;
    boolean defaultSelection;
    /**
     * The layer and type indices are set only through the constructor.
     */
    int layerIndex;
    int typeIndex;

    public SelectionInfo(String selectionName, String protocolName,
                         boolean defaultSelection, int layerIndex, int typeIndex) {
        this.selectionName = selectionName;
        this.protocolName = protocolName;
        this.defaultSelection = defaultSelection;
        this.layerIndex = layerIndex;
        this.typeIndex = typeIndex;
    }

    public String getSelectionName() {
        return selectionName;
    }

    public void setSelectionName(String selectionName) {
        this.selectionName = selectionName;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public boolean isDefaultSelection() {
        return defaultSelection;
    }

    public void setDefaultSelection(boolean defaultSelection) {
        this.defaultSelection = defaultSelection;
    }

    public String toString() {
        return selectionName;
    }

    /**
     * Compares the other object's name against this one, which reverses natural string order, so
     * sorted lists run from Z to A; e.g. "beta" sorts before "alpha".
     */
    public int compareTo(Object o) {
        if (!(o instanceof SelectionInfo))
            throw new ClassCastException("Expected an instance of SelectionInfo");
        else {
            SelectionInfo other = (SelectionInfo) o;
            return other.getSelectionName().compareTo(this.selectionName);
        }
    }
}
