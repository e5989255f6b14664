package tripod.core;

/**
 * Represent a compound tuple; other classes should extend
 * from this class and fortify it as appropriate.
 */
public interface Compound extends Entity {
    /**
     * Sync hash key
     */
    static final String HashKey = "CompoundHashKey";
    /**
     * Non-sync hash key (ignoring stereo and salt)
     */
    static final String ComponentHashKey = "CompoundComponentHashKey";
    /**
     * Extended connectivity hash key
     */
    static final String PathFp = "CompoundPathFp";
    /**
     * Standardized Molecule (for search/match)
     */
    static final String Standardized = "CompoundStandardized";
    /**
     * Molecule used for display
     */
    static final String Display = "CompoundDisplay";
    /**
     * Deposited molecule
     */
    static final String Deposited = "CompoundDeposited";
    /**
     * Preferred Connection Table
     */
    static final String Preferred = "CompoundPreferred";
    /**
     * InChI
     */
    static final String InChI = "CompoundInChI";
    /**
     * InChI Hash Key
     */
    static final String InChIHashKey = "CompoundInChIHashKey";
    /**
     * Molecular complexity
     */
    static final String Complexity = "CompoundComplexity";
    /**
     * Molecular formula
     */
    static final String Formula = "CompoundFormula";
    /**
     * Atom count
     */
    static final String AtomCount = "CompoundAtomCount";
    /**
     * Molecular weight
     */
    static final String MolWt = "CompoundMolWt";
    /**
     * Molecular fragment (Component)
     */
    static final String Fragment = "CompoundFragment";
    /**
     * Molecular topology (ignoring atom and bond types)
     */
    static final String Topology = "CompoundTopology";
    /**
     * Molecular fragment unique key
     */
    static final String FragmentUnique = "CompoundFragmentUnique";
    /**
     * Hash key for molecular fragments
     */
    static final String FragmentHashKey = "CompoundFragmentHashKey";
    /**
     * Crystallographic ligands associated with the compound
     */
    static final String Xtal = "CompoundXtal";
    /**
     * Mechanism of Action
     */
    static final String MOA = "CompoundMOA";
    /**
     * Indication
     */
    static final String Indication = "CompoundIndication";
    /**
     * ATC code
     */
    static final String ATC = "CompoundATC";
    /**
     * USP monograph
     */
    static final String USP = "CompoundUSP";
    /**
     * Wikipedia URL
     */
    static final String Wikipedia = "CompoundWikipedia";
    /**
     * PubChem substance Id (SID)
     */
    static final String SID = "CompoundSID";
    /**
     * PubChem compound Id (CID)
     */
    static final String CID = "CompoundCID";
    /**
     * Chemical Abstracts Service Registry Number (CAS)
     */
    static final String CAS = "CompoundCAS";
    /**
     * Query result (contained by)
     */
    static final String SubQueryResult = "#SubQueryResult";
    /**
     * MCS Query result
     */
    static final String MCSQueryResult = "#MCSQueryResult";
    /**
     * similar structure search result
     */
    static final String SimQueryResult = "#SimQueryResult";

    /**
     * Get the frequency associated with the given key
     *
     * @param key lookup key
     * @return frequency for the key
     */
    int getSynFreq(String key);

    /**
     * Add crystallography mappings to this compound
     */
    void addXtal(String... xtals);

    /**
     * The crystallography entries for this compound, set through addXtal.
     */
    String[] getXtals();

    /**
     * The three getters below return boxed types (Integer, Double), so an implementation can
     * return null when a value is not known. Primitive return types could not express that.
     */
    String getFormula();

    Integer getAtomCount();

    /**
     * Molecular weight. Formula, AtomCount and MolWt are also available as field keys, so the same
     * values may be reachable through Entity.get with those keys.
     */
    Double getMolWt();
}
