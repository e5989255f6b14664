package gov.nih.ncgc.chemical;

/**
 * A structural group (S-group) of a Chemical's atoms.
 */
public abstract class ChemicalGroup {

    public abstract ChemicalAtom[] getAtomArray();

    public abstract void addAtom(ChemicalAtom ca);

    public abstract void setMultiplier(int m);

    /**
     * Two upright brackets half a unit outside the bounding box of the group's atoms, left then
     * right, each as x1, y1, x2, y2 (bottom, then top); null for an empty group.
     */
    protected float[] calculateBracketCoordinates() {
        ChemicalAtom[] atoms = getAtomArray();
        if (atoms.length == 0) {
            return null;
        }
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (ChemicalAtom ca : atoms) {
            float[] p = ca.getCoords();
            box[0] = Math.min(box[0], p[0]);
            box[1] = Math.min(box[1], p[1]);
            box[2] = Math.max(box[2], p[0]);
            box[3] = Math.max(box[3], p[1]);
        }
        float d = 0.5f;
        return new float[]{box[0] - d, box[1] - d, box[0] - d, box[3] + d,
                           box[2] + d, box[1] - d, box[2] + d, box[3] + d};
    }
}
