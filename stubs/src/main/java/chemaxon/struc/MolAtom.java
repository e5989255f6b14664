// Stand-in for ChemAxon's chemaxon.struc.MolAtom: an atom of the Molecule graph. Besides the
// elements, atomic number 0 is a pseudo atom (its label is the symbol), 111 a lone pair, 112 a
// query atom ("A", "Q", "*", or "L" with an atom list) and 131 an R-group atom. Flags bits 0x70
// hold the molfile parity (0x10 odd, 0x20 even, 0x30 either).
package chemaxon.struc;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.config.Elements;

public class MolAtom implements Cloneable {
    int atno, charge, massno, radical, flags, map, rgroup, setSeq, attach;
    /** Implicit hydrogen count; negative means computed from the valence. */
    int hcount = -1;
    double x, y, z;
    String alias, label;
    int[] list;
    Molecule parent;
    List<MolBond> bonds = new ArrayList<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        setXYZ(x, y, z);
    }

    public static int numOf(String symbol) {
        switch (symbol) {
            case "LP": return 111;
            case "A": case "Q": case "*": case "L": return 112;
            case "R": case "R#": return 131;
            default: return Elements.ofString(symbol).number();
        }
    }

    /** A copy of the atom alone: no bonds, no parent. */
    @Override
    public Object clone() {
        try {
            MolAtom a = (MolAtom) super.clone();
            a.parent = null;
            a.bonds = new ArrayList<>();
            a.list = list == null ? null : list.clone();
            return a;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getAtno() { return atno; }
    public void setAtno(int atno) { this.atno = atno; }
    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; }
    public int getMassno() { return massno; }
    public void setMassno(int massno) { this.massno = massno; }
    /** The molfile radical code: 1 singlet, 2 doublet, 3 triplet. */
    public int getRadical() { return radical; }
    public void setRadical(int radical) { this.radical = radical; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public int getAtomMap() { return map; }
    public void setAtomMap(int map) { this.map = map; }
    public int getRgroup() { return rgroup; }
    public void setRgroup(int rgroup) { this.rgroup = rgroup; }
    /** Highlight set; 0 is none. */
    public void setSetSeq(int setSeq) { this.setSeq = setSeq; }
    /** Marks the atom as the end of an unmatched bond; the printer leaves such bonds plain. */
    public void setAttach(int attach) { this.attach = attach; }
    public String getAliasstr() { return alias; }
    public void setAliasstr(String alias) { this.alias = alias; }
    public int[] getList() { return list; }
    public void setList(int[] list) { this.list = list; }
    public void setImplicitHcount(int h) { hcount = h; }
    public Molecule getParent() { return parent; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Drops the alias and the pseudo label. */
    public void clearExtraLabel() {
        alias = null;
        label = null;
    }

    public boolean isPseudo() { return atno == 0; }
    public boolean isQuery() { return atno == 112; }

    public String getSymbol() {
        switch (atno) {
            case 0: return label == null ? "*" : label;
            case 111: return "LP";
            case 112: return label != null ? label : list != null ? "L" : "A";
            case 131: return rgroup > 0 ? "R" + rgroup : "R";
            default: return Elements.ofNumber(atno).symbol();
        }
    }

    public int getBondCount() { return bonds.size(); }
    public MolBond getBond(int i) { return bonds.get(i); }

    /** Bonds to atoms other than lone pairs. */
    public int getRealBondCount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).atno != 111) {
                n++;
            }
        }
        return n;
    }

    public MolBond getEdgeTo(MolAtom a) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == a) {
                return b;
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom a) {
        return getEdgeTo(a) != null;
    }

    /** Size of the smallest SSSR ring through the atom, Integer.MAX_VALUE outside rings. */
    public int sringsize() {
        int n = Integer.MAX_VALUE, i = parent == null ? -1 : parent.indexOf(this);
        if (i >= 0) {
            for (int[] ring : parent.getSSSR()) {
                for (int k : ring) {
                    if (k == i) {
                        n = Math.min(n, ring.length);
                    }
                }
            }
        }
        return n;
    }

    /**
     * The set count, or else the lowest valence of the element (shifted by charge and radical)
     * that the bonds fit in, minus the bond orders; an atom with aromatic bonds counts one more
     * and keeps to the lowest valence (a substituted pyrrole nitrogen or thiophene sulfur has none).
     */
    public int getImplicitHcount() {
        if (hcount >= 0) {
            return hcount;
        }
        int[] vs;
        switch (atno) {
            case 1: case 9: vs = new int[]{1}; break;
            case 5: vs = new int[]{3}; break;
            case 6: case 14: vs = new int[]{4}; break;
            case 7: case 15: vs = new int[]{3, 5}; break;
            case 8: vs = new int[]{2}; break;
            case 16: case 34: vs = new int[]{2, 4, 6}; break;
            case 17: case 35: case 53: vs = new int[]{1, 3, 5, 7}; break;
            default: return 0;
        }
        int sum = radical == 2 ? 1 : radical > 0 ? 2 : 0;
        boolean arom = false;
        for (MolBond b : bonds) {
            sum += b.type == 2 || b.type == 3 ? b.type : 1;
            arom |= b.type == 4;
        }
        if (arom) {
            sum++;
        }
        int shift = atno == 5 ? -charge : atno == 6 || atno == 14 ? -Math.abs(charge) : charge;
        for (int v : vs) {
            if (v + shift >= sum) {
                return v + shift - sum;
            }
            if (arom) {
                break;
            }
        }
        return 0;
    }
}
