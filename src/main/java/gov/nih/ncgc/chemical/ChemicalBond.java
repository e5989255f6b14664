package gov.nih.ncgc.chemical;

/**
 * A bond of a Chemical.
 */
public abstract class ChemicalBond {

    public abstract ChemicalAtom getOtherAtom(ChemicalAtom ca);

    /**
     * Stereo codes: 0 none, 1 wedge up, 6 wedge down, as seen from the bond's first atom.
     */
    public abstract void setStereo(int stereo);
}
