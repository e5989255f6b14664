// Stand-in for ChemAxon's chemaxon.struc.Sgroup: a structural group of atoms. Types index TYPES, the
// molfile STY names (1 = MUL, see MultipleSgroup); connectivity indexes CONN and the sub type
// SUBTYPES. Groups go through molfile and SD export and import as V2000 S-group lines.
package chemaxon.struc;

import chemaxon.struc.sgroup.MultipleSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Sgroup {
    static final String[] TYPES = {"GEN", "MUL", "SRU", "SUP", "DAT", "MON", "MER", "COP",
                                   "CRO", "MOD", "GRA", "COM", "MIX", "FOR", "ANY"};
    static final String[] CONN = {"", "HT", "HH", "EU"};
    static final String[] SUBTYPES = {"", "ALT", "RAN", "BLO"};

    final Molecule parent;
    final int type;
    final List<MolAtom> atoms = new ArrayList<>();
    /** Bracket ends x1, y1, x2, y2. */
    final List<double[]> brackets = new ArrayList<>();
    int connectivity, subType;
    String subscript;
    protected boolean expanded;

    /** A new group belongs to parent but joins it only through Molecule.setSgroupParent. */
    public Sgroup(Molecule parent, int type) {
        this.parent = parent;
        this.type = type;
    }

    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    public void removeAtom(MolAtom a) { atoms.remove(a); }
    public MolAtom getAtom(int i) { return atoms.get(i); }
    public MolAtom[] getAtomArray() { return atoms.toArray(new MolAtom[0]); }
    public int getAtomCount() { return atoms.size(); }
    public int getType() { return type; }
    public int getConnectivity() { return connectivity; }
    public void setSubType(int subType) { this.subType = subType; }
    public Molecule getParentMolecule() { return parent; }
    public String getSubscript() { return subscript; }

    /** The connectivity as bracket superscript ("ht", "hh", "eu"), null when unset. */
    public String getSuperscript() {
        return connectivity > 0 ? CONN[connectivity].toLowerCase() : null;
    }

    /** Superatoms and data groups are drawn without brackets. */
    public boolean hasBrackets() {
        return type != 3 && type != 4;
    }

    /** A copy in m, whose atoms are the images in map of this group's atoms. */
    Sgroup copy(Molecule m, Map<Object, Object> map) {
        Sgroup g;
        if (this instanceof MultipleSgroup) {
            MultipleSgroup mg = new MultipleSgroup(m, expanded);
            mg.setMultiplier(((MultipleSgroup) this).getMultiplier());
            g = mg;
        } else {
            g = new Sgroup(m, type);
        }
        for (MolAtom a : atoms) {
            if (map.containsKey(a)) {
                g.atoms.add((MolAtom) map.get(a));
            }
        }
        for (double[] b : brackets) {
            g.brackets.add(b.clone());
        }
        g.connectivity = connectivity;
        g.subType = subType;
        g.subscript = subscript;
        g.expanded = expanded;
        return g;
    }
}
