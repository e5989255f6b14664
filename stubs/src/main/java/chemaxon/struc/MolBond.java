// Stand-in for ChemAxon's chemaxon.struc.MolBond: a bond of the Molecule graph. Types 1-3 are
// orders, 4 is aromatic and 5-8 are the molfile query types (5 single or double, 6 single or
// aromatic, 7 double or aromatic, 8 any). The wedge, seen from atom 1, is 8 (up), 16 (down) or
// 24 (either).
package chemaxon.struc;

public class MolBond {
    MolAtom a1, a2;
    int type, stereo;
    Molecule parent;

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        this.a1 = a1;
        this.a2 = a2;
        this.type = type;
    }

    public MolAtom getAtom1() { return a1; }
    public MolAtom getAtom2() { return a2; }
    public MolAtom getOtherAtom(MolAtom a) { return a == a1 ? a2 : a == a2 ? a1 : null; }
    public Molecule getParent() { return parent; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public boolean isQuery() { return type > 4; }

    /** The wedge as seen from atom a: only atom 1, the narrow end, sees it. */
    public int getStereo1(MolAtom a) {
        return a == a1 ? stereo : 0;
    }

    /** Steps the wedge none, up, down, none; "either" steps to none. */
    public void stepWedge() {
        stereo = stereo == 0 ? 8 : stereo == 8 ? 16 : 0;
    }
}
