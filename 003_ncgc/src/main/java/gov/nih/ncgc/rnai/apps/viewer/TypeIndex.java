package gov.nih.ncgc.rnai.apps.viewer;

import gov.nih.ncgc.rnai.data.Constants;

/**
 * <p/>
 * This representation corresponds to the analytical processing type.
 */
public class TypeIndex implements Comparable {
    int typeIndex;
    String typeName = "?";
    String description;

    /**
     * Ranges: 0 raw, 20-29 normalized, 30-39 adjusted, 50 aggregated, 100-200 corrected. Any other
     * value keeps "?", e.g. 40.
     */
    public TypeIndex(int typeIndex) {
        if (typeIndex >= 20 && typeIndex <= 29)
            typeName = "normalized";
        else if (typeIndex >= 30 && typeIndex <= 39)
            typeName = "adjusted";
        else if (typeIndex == 50)
            typeName = "aggregated";
        else if (typeIndex == 0)
            typeName = "raw";
        else if (typeIndex >= 100 && typeIndex <= 200)
            typeName = "corrected";
        // Null for indices that have no entry in TYPE_DESCRIPTION.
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
        return this.typeIndex;
    }

    public String toString() {
        if (typeIndex == 0)
            return typeName;
        else
            return typeName + " (" + description + ")";
    }

    /**
     * Sorts by display text, not by number, e.g. "adjusted (batch)" sorts before "normalized
     * (bscore)".
     */
    public int compareTo(Object o) {
        return this.toString().compareTo(o.toString());
    }

    public boolean equals(Object o) {
        if (!(o instanceof TypeIndex)) return false;
        return (this.typeIndex == ((TypeIndex) o).getTypeIndex());
    }
}
