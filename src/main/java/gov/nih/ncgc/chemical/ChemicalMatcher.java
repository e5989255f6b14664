package gov.nih.ncgc.chemical;

/**
 * Finds a query chemical in a target chemical.
 */
public interface ChemicalMatcher {

    void setType(int type);

    void setQuery(Chemical c);

    void setTarget(Chemical c);

    /**
     * Every match as an array indexed by query atom holding the target atom index.
     */
    Iterable<int[]> getMatches();
}
