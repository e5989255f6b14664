// Stand-in for ChemAxon's chemaxon.struc.Molecule: a small mutable molecule graph (atoms, bonds,
// name, properties, S-groups, stereo) whose chemistry is handed to CDK 2.9 through CdkBridge.
package chemaxon.struc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class Molecule {
    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    final List<Sgroup> sgroups = new ArrayList<>();
    /** String properties (SD data items) and property objects, in insertion order. */
    final Map<String, Object> props = new LinkedHashMap<>();
    /** Stereo elements as CDK gave them, and the atoms and bonds their CDK objects stand for. */
    final List<IStereoElement<?, ?>> stereo = new ArrayList<>();
    final Map<IChemObject, Object> stereoKeys = new IdentityHashMap<>();
    String name;

    public void add(MolAtom a) {
        if (a.parent != this) {
            atoms.add(a);
            a.parent = this;
        }
    }

    public void add(MolBond b) {
        if (b.parent != this) {
            bonds.add(b);
            b.parent = this;
            b.a1.bonds.add(b);
            b.a2.bonds.add(b);
        }
    }

    public void removeEdge(MolBond b) {
        if (bonds.remove(b)) {
            b.a1.bonds.remove(b);
            b.a2.bonds.remove(b);
            b.parent = null;
        }
    }

    public void removeNode(MolAtom a) {
        for (MolBond b : new ArrayList<>(a.bonds)) {
            removeEdge(b);
        }
        if (atoms.remove(a)) {
            a.parent = null;
            for (Sgroup g : new ArrayList<>(sgroups)) {
                g.atoms.remove(a);
                if (g.atoms.isEmpty()) {
                    sgroups.remove(g);
                }
            }
        }
    }

    public MolAtom getAtom(int i) { return atoms.get(i); }
    public MolBond getBond(int i) { return bonds.get(i); }
    public MolAtom[] getAtomArray() { return atoms.toArray(new MolAtom[0]); }
    public MolBond[] getBondArray() { return bonds.toArray(new MolBond[0]); }
    public int getAtomCount() { return atoms.size(); }
    public int getBondCount() { return bonds.size(); }
    public int indexOf(MolAtom a) { return atoms.indexOf(a); }
    public int indexOf(MolBond b) { return bonds.indexOf(b); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Sgroup[] getSgroupArray() { return sgroups.toArray(new Sgroup[0]); }
    public int getSgroupCount() { return sgroups.size(); }

    /** The value of a string property, null when absent or not a string. */
    public String getProperty(String key) {
        Object v = props.get(key);
        return v instanceof String ? (String) v : null;
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    public Object getPropertyObject(String key) {
        return props.get(key);
    }

    /** Stores any object under key; null removes the key. */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public int getPropertyCount() { return props.size(); }
    public String getPropertyKey(int i) { return new ArrayList<>(props.keySet()).get(i); }
    public Enumeration<String> getPropertyKeys() { return Collections.enumeration(props.keySet()); }

    /** 3 when any z is set, 2 when any x or y is, else 0. */
    public int getDim() {
        int d = 0;
        for (MolAtom a : atoms) {
            if (a.z != 0) {
                return 3;
            }
            if (a.x != 0 || a.y != 0) {
                d = 2;
            }
        }
        return d;
    }

    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[atoms.size()];
        for (int i = 0; i < p.length; i++) {
            MolAtom a = atoms.get(i);
            p[i] = new DPoint3(a.x, a.y, a.z);
        }
        return p;
    }

    public boolean hasAtomSet() {
        for (MolAtom a : atoms) {
            if (a.setSeq != 0) {
                return true;
            }
        }
        return false;
    }

    /** True when a bond joins two atoms of the same highlight set. */
    public boolean hasBondSet() {
        for (MolBond b : bonds) {
            if (b.a1.setSeq != 0 && b.a1.setSeq == b.a2.setSeq) {
                return true;
            }
        }
        return false;
    }

    /** Bond index for each atom pair, -1 where unbonded. */
    public int[][] getBtab() {
        int n = atoms.size();
        int[][] t = new int[n][n];
        for (int[] row : t) {
            Arrays.fill(row, -1);
        }
        for (int k = 0; k < bonds.size(); k++) {
            int i = indexOf(bonds.get(k).a1), j = indexOf(bonds.get(k).a2);
            t[i][j] = t[j][i] = k;
        }
        return t;
    }

    /** Sets the molfile parity (1 odd, 2 even, 3 either, 0 none) of atom i in flags bits 0x70. */
    public void setParity(int i, int parity) {
        MolAtom a = atoms.get(i);
        a.flags = (a.flags & ~0x70) | (parity & 7) << 4;
    }

    /** 128 (R), 256 (S), 48 (stereocentre of unknown configuration) or 0. */
    public int getChirality(int i) {
        return CdkBridge.chirality(this, i);
    }

    /** Adds (add true) or removes atom a to or from group g, joining g to this molecule. */
    public void setSgroupParent(MolAtom a, Sgroup g, boolean add) {
        if (!sgroups.contains(g)) {
            sgroups.add(g);
        }
        if (add) {
            g.add(a);
        } else {
            g.removeAtom(a);
        }
    }

    public void expandSgroups() {
        for (Sgroup g : sgroups) {
            g.expanded = true;
        }
    }

    public void contractSgroups() {
        for (Sgroup g : sgroups) {
            g.expanded = false;
        }
    }

    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        clonecopy(m);
        return m;
    }

    /** Makes m a copy of this molecule, atoms and bonds in the same order. */
    public void clonecopy(Molecule m) {
        for (MolAtom a : new ArrayList<>(m.atoms)) {
            m.removeNode(a);
        }
        m.sgroups.clear();
        m.stereo.clear();
        m.stereoKeys.clear();
        m.props.clear();
        m.name = null;
        copy(this, m, atoms);
    }

    /** Adds copies of the molecule's atoms, bonds, groups and stereo to this one. */
    public void fuse(Molecule m) {
        copy(m, this, new ArrayList<>(m.atoms));
    }

    /** The connected fragments, each a copy with this name and these properties. */
    public Molecule[] convertToFrags() {
        List<Molecule> frags = new ArrayList<>();
        BitSet seen = new BitSet();
        for (int i = 0; i < atoms.size(); i++) {
            if (seen.get(i)) {
                continue;
            }
            List<MolAtom> part = new ArrayList<>();
            Deque<MolAtom> todo = new ArrayDeque<>(List.of(atoms.get(i)));
            seen.set(i);
            while (!todo.isEmpty()) {
                MolAtom a = todo.poll();
                part.add(a);
                for (MolBond b : a.bonds) {
                    int k = indexOf(b.getOtherAtom(a));
                    if (!seen.get(k)) {
                        seen.set(k);
                        todo.add(atoms.get(k));
                    }
                }
            }
            part.sort((a, b) -> indexOf(a) - indexOf(b));
            Molecule f = new Molecule();
            copy(this, f, part);
            frags.add(f);
        }
        return frags.toArray(new Molecule[0]);
    }

    private static void copy(Molecule src, Molecule dst, List<MolAtom> part) {
        Map<Object, Object> map = new IdentityHashMap<>();
        for (MolAtom a : part) {
            MolAtom c = (MolAtom) a.clone();
            map.put(a, c);
            dst.add(c);
        }
        for (MolBond b : src.bonds) {
            if (map.containsKey(b.a1) && map.containsKey(b.a2)) {
                MolBond c = new MolBond((MolAtom) map.get(b.a1), (MolAtom) map.get(b.a2), b.type);
                c.stereo = b.stereo;
                map.put(b, c);
                dst.add(c);
            }
        }
        for (Sgroup g : src.sgroups) {
            Sgroup c = g.copy(dst, map);
            if (!c.atoms.isEmpty()) {
                dst.sgroups.add(c);
            }
        }
        dst.stereo.addAll(src.stereo);
        src.stereoKeys.forEach((k, v) -> {
            if (map.containsKey(v)) {
                dst.stereoKeys.put(k, map.get(v));
            }
        });
        if (dst.name == null) {
            dst.name = src.name;
        }
        src.props.forEach(dst.props::putIfAbsent);
    }

    /** Removes explicit hydrogens (uncharged, no isotope, one bond to a non-hydrogen). */
    public void hydrogenize(boolean add) {
        if (add) {
            throw new UnsupportedOperationException("only hydrogen removal is supported");
        }
        for (MolAtom a : new ArrayList<>(atoms)) {
            if (a.atno == 1 && a.charge == 0 && a.massno == 0 && a.bonds.size() == 1) {
                MolAtom h = a.bonds.get(0).getOtherAtom(a);
                if (h.atno != 1) {
                    if (h.hcount >= 0) {
                        h.hcount++;
                    }
                    removeNode(a);
                }
            }
        }
    }

    /** A copy without S-groups, stereo and explicit hydrogens. */
    public Molecule getSimplifiedMolecule() {
        Molecule m = cloneMolecule();
        m.sgroups.clear();
        m.stereo.clear();
        for (MolBond b : m.bonds) {
            b.stereo = 0;
        }
        m.hydrogenize(false);
        return m;
    }

    public void aromatize() {
        aromatize(1);
    }

    /**
     * Sets type 4 on the bonds CDK finds aromatic (Daylight model) in the Kekulé form. Method 1,
     * the only one the code uses, is this general aromaticity.
     */
    public void aromatize(int method) {
        aromatize(ElectronDonation.daylight());
    }

    /** Sets type 4 on the bonds aromatic by the given CDK electron donation model. */
    void aromatize(ElectronDonation model) {
        IAtomContainer c = CdkBridge.toCdk(this);
        for (IAtom a : c.atoms()) {
            a.setIsAromatic(false);
        }
        for (IBond b : c.bonds()) {
            b.setIsAromatic(false);
        }
        try {
            new Aromaticity(model, Cycles.or(Cycles.all(), Cycles.all(6)))
                .apply(c);
        } catch (CDKException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        for (int i = 0; i < bonds.size(); i++) {
            IBond x = c.getBond(i);
            MolBond b = bonds.get(i);
            if (x.isAromatic()) {
                b.type = 4;
            } else if (b.type == 4 && x.getOrder() != IBond.Order.UNSET) {
                b.type = x.getOrder().numeric();
            }
        }
    }

    /** Kekulizes aromatic bonds; bonds of a system that has no Kekulé form keep type 4. */
    public void dearomatize() {
        IAtomContainer c = CdkBridge.toCdk(this);
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = bonds.get(i);
            if (b.type == 4 && c.getBond(i).getOrder() != IBond.Order.UNSET) {
                b.type = c.getBond(i).getOrder().numeric();
            }
        }
    }

    /** Computes 2D coordinates (and wedges for the stereo) with CDK's structure diagram generator. */
    public void clean(int dim, String opts) {
        IAtomContainer c = CdkBridge.toCdk(this);
        try {
            new StructureDiagramGenerator().generateCoordinates(c);
        } catch (CDKException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        CdkBridge.copyLayout(c, this);
    }

    public double getMass() {
        return AtomContainerManipulator.getMass(CdkBridge.toCdk(this), AtomContainerManipulator.MolWeight);
    }

    /** Hill formula, implicit hydrogens included. */
    public String getFormula() {
        return MolecularFormulaManipulator.getString(
            MolecularFormulaManipulator.getMolecularFormula(CdkBridge.toCdk(this)));
    }

    /** Smallest set of smallest rings, each as atom indices. */
    public int[][] getSSSR() {
        int[][] paths = Cycles.sssr(CdkBridge.toCdk(this)).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            rings[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /** The SSSR rings as sets of bond indices. */
    public BitSet[] getSSSRBondSet() {
        int[][] rings = getSSSR(), t = getBtab();
        BitSet[] sets = new BitSet[rings.length];
        for (int i = 0; i < rings.length; i++) {
            sets[i] = new BitSet();
            for (int k = 0; k < rings[i].length; k++) {
                sets[i].set(t[rings[i][k]][rings[i][(k + 1) % rings[i].length]]);
            }
        }
        return sets;
    }

    public boolean isRingBond(int i) {
        IAtomContainer c = CdkBridge.toCdk(this);
        Cycles.markRingAtomsAndBonds(c);
        return c.getBond(i).isInRing();
    }

    /**
     * Writes the molecule. Formats: smiles, cxsmiles, cxsmarts, mol, csmol (same as mol), sdf,
     * inchi; after the colon, q or u asks for a canonical form and a for aromatization
     * first (a_bas: basic, only rings of alternating single and double bonds), and the InChI
     * options are passed on. See CdkBridge.write.
     */
    public String toFormat(String format) {
        return CdkBridge.write(this, format);
    }

    public String exportToFormat(String format) {
        return toFormat(format);
    }
}
