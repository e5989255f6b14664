package gov.nih.ncgc.chemical;

/**
 * An atom of a Chemical. Wrappers of the same atom are equal.
 */
public abstract class ChemicalAtom {

    public abstract int getAtomMap();

    public abstract void setAtomMap(int i);

    public abstract int getAtomNo();

    public abstract int getBondCount();

    public abstract ChemicalBond getBond(int i);

    public abstract float[] getCoords();

    public abstract void setCoords(float[] coords);

    public abstract boolean isRingAtom();

    public ChemicalBond[] getBonds() {
        ChemicalBond[] bonds = new ChemicalBond[getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = getBond(i);
        }
        return bonds;
    }

    /**
     * The atoms bonded to this one, in the order of its bonds.
     */
    public ChemicalAtom[] getNeighbors() {
        ChemicalBond[] bonds = getBonds();
        ChemicalAtom[] atoms = new ChemicalAtom[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            atoms[i] = bonds[i].getOtherAtom(this);
        }
        return atoms;
    }
}
