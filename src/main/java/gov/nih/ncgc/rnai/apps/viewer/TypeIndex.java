/*
 * Wraps a numeric data-type code, taking a category name from the code's range and a description
 * from Constants.TYPE_DESCRIPTION, and orders instances by their printed label.
 */
package gov.nih.ncgc.rnai.apps.viewer;

import gov.nih.ncgc.rnai.data.Constants;

public class TypeIndex implements Comparable {
    String description;
    String typeName = "?";
    int typeIndex;
    /**
     * Code 122 falls in 100..200, which gives "corrected" with the description "median negative".
     * A code in no range, such as 40, keeps "?" but still gets its description. A code absent from
     * the map gets a null description.
     */
    public TypeIndex(int typeIndex) {
        if (typeIndex >= 20 && typeIndex <= 29) typeName = "normalized";
        else if (typeIndex >= 30 && typeIndex <= 39) typeName = "adjusted";
        else if (typeIndex == 50) typeName = "aggregated";
        else if (typeIndex == 0) typeName = "raw";
        else if (typeIndex >= 100 && typeIndex <= 200) typeName = "corrected";
        else if (typeIndex == 12) typeName = "background";
        description = Constants.TYPE_DESCRIPTION.get(typeIndex);
        this.typeIndex = typeIndex;
    }

    public String getDescription() {
        return description;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public String toString() {
        if (typeIndex == 0) return typeName;
        return typeName + " (" + description + ")";
    }

    @Override
    public int compareTo(Object o) {
        // Sorts alphabetically by label, not by numeric code.
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the numeric codes only.
        if (o instanceof TypeIndex) return typeIndex == ((TypeIndex)o).getTypeIndex();
        else return false;
    }
}
