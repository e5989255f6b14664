/*
 * Adapts a JChem Molecule to the library's Chemical interface. Text is imported through
 * MolImporter into the held mol, edited through atom, bond and group wrappers, and written back
 * out by a format index. The nested JchemicalAtom, JchemicalBond and JchemicalGroup classes each
 * hold the live MolAtom, MolBond or Sgroup. Changes made through a wrapper therefore alter mol
 * directly, and two wrappers are equal when they wrap the same object. The 2D clean and
 * fingerprinting each run on their own thread pool under a time limit. The fingerprint worker
 * passes its result back through the shared fprints field.
 */
package gov.nih.ncgc.jchemical;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.struc.Sgroup;
import chemaxon.struc.sgroup.MultipleSgroup;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.chemical.Chemical;
import gov.nih.ncgc.chemical.ChemicalAtom;
import gov.nih.ncgc.chemical.ChemicalBond;
import gov.nih.ncgc.chemical.ChemicalFactory;
import gov.nih.ncgc.chemical.ChemicalGroup;
import gov.nih.ncgc.chemical.ChemicalReader;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Jchemical extends Chemical {
    /**
     * The wrapped toolkit molecule, read by nearly every method; load, setMol and doClean replace
     * it with a new object.
     */
    private Molecule mol = null;
    /**
     * Written by FingerThread and read by fingerprint after the worker finishes; setMol resets it
     * to null.
     */
    private int[] fprints = null;
    /**
     * Rebuilt from mol on every getAtomArray call, so each call hands out new wrappers over the
     * current atoms.
     */
    private JchemicalAtom[] jAtoms = null;
    /**
     * Rebuilt from mol on every getBondArray call, in the same way as jAtoms.
     */
    private JchemicalBond[] jBonds = null;
    /**
     * The repetition count that fingerprint(int) passes to the generator; the three-argument
     * overload takes its own value instead.
     */
    public int NUMREP = 2;

    public void getRings() {
        // The bond set is computed and then discarded; nothing is returned to the caller.
        mol.getSSSRBondSet();
    }

    public Jchemical(Molecule molecule) {
        super();
        // The given molecule is held by reference, not copied, so later edits through this object
        // also change the caller's molecule.
        mol = molecule;
    }

    public Jchemical() {
        super();
        // Starts from an empty Molecule so that methods reading mol have an object to work on.
        mol = new Molecule();
    }

    /**
     * Edits the molecule in place and returns the same object. Only pseudo or query atoms whose
     * symbol is exactly "H^{+} ", trailing space included, are changed. Their flags are cleared
     * and they become hydrogen with charge +1.
     */
    public static Molecule inputStandardize(Molecule m) {
        for (MolAtom ma : m.getAtomArray()) {
            if (ma.isPseudo() || ma.isQuery()) {
                if ("H^{+} ".equals(ma.getSymbol()))
                {
                    ma.setFlags(0);
                    ma.setAtno(1);
                    ma.setCharge(1);
                }
            }
        }
        return m;
    }

    public void load(String data, int format) throws Exception {
        // Formats 0, 1 and 2 select "smiles", "mol" and "sdf", and any other value selects null.
        // The text is then handed to loadJchemFormat.
        switch (format) {
            case 0:
                loadJchemFormat(data, "smiles");
                break;
            case 1:
                loadJchemFormat(data, "mol");
                break;
            case 2:
                loadJchemFormat(data, "sdf");
                break;
            default:
                loadJchemFormat(data, null);
                break;
        }
    }

    /**
     * Runs the 2D clean on a worker thread with a 1000 ms limit. On timeout or failure the worker
     * is interrupted, the molecule may be left partly cleaned, and false is returned.
     */
    public boolean clean2D() {
        // The limit is in milliseconds, so the clean gets one second.
        int tOUT = 1000;
        ExecutorService service = Executors.newCachedThreadPool();
        try {

            // The Thread here only serves as a Runnable. The pool calls its run method on a pool
            // thread and never starts the Thread itself.
            Future<?> f = service.submit(new Thread(new CleanThread(this)));
            // Waits at most tOUT ms. A timeout, an interruption, or an exception thrown by clean
            // all land in the catch.
            f.get(tOUT, TimeUnit.MILLISECONDS);
            // Each call creates its own pool, so shutting it down here only releases this call's
            // worker.
            service.shutdownNow();
        } catch (final Exception ex) {
            System.out.println("Thread timeout!");
            // shutdownNow interrupts the worker if it is still running and returns any tasks that
            // never started; those are printed.
            List<Runnable> threads = service.shutdownNow();
            for (Runnable r : threads) {
                System.out.println("Thread shutdown: " + r);
            }
            return false;
        }
        return true;
    }

    public void expandAllSGroups() {
        mol.expandSgroups();
    }

    public void contractAllSGroups() {
        mol.contractSgroups();
    }

    public boolean aromatize() {
        try {
            // Passes 1 as the toolkit's aromatization method argument. A failure prints its stack
            // trace and returns false.
            mol.aromatize(1);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean dearomatize() {
        try {
            mol.dearomatize();
            return true;
        } catch (Exception e) {
            // Unlike aromatize, a failure here is not printed.
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public boolean setProperty(String propName, String propValue) {
        try {
            // An empty value is stored as a single space, so setProperty("x", "") stores " ". A
            // null propValue throws inside the try and returns false.
            if (!propValue.equals(""))
                mol.setProperty(propName, propValue);
            else
                mol.setProperty(propName, " ");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String export(int format) {
        // Format codes: 0 is SMILES with fallbacks, 1 mol, 2 sdf, 3 InChI with the given options,
        // 4 standard InChIKey, 6 csmol and 7 cxsmarts. Code 5 and any unlisted code return null.
        switch (format) {
            case 0:
                try {
                    // These fallbacks run only after exportJchemFormat's own retry on the
                    // simplified molecule has also thrown. Each fallback keeps only the text
                    // before the first space, which drops the extension block that CXSMILES and
                    // CXSMARTS append after the core string.
                    return exportJchemFormat("smiles:q");
                } catch (Exception e) {
                    try {
                        return exportJchemFormat("cxsmiles:u").split(" ")[0];
                    } catch (Exception ex) {
                        return exportJchemFormat("cxsmarts:u").split(" ")[0];
                    }
                }

            case 1:
                return exportJchemFormat("mol");

            case 2:
                return exportJchemFormat("sdf");

            case 3:
                return exportJchemFormat("inchi: AuxNone Woff");
                
            case 4:
            	return getSTDInchiKey();

            case 6:
                return exportJchemFormat("csmol");

            case 7:
                return exportJchemFormat("cxsmarts:q");
        }
        return null;
    }

    /**
     * bits is a bit count, and the generator receives bits / 32 ints. For example, 1024 gives an
     * array of 32 ints. Returns null if the 10 s limit is hit or the worker throws; otherwise
     * returns whatever FingerThread stored in fprints.
     */
    public int[] fingerprint(int bits) {
        // The limit is in milliseconds, so fingerprinting gets ten seconds.
        int tOUT = 10000;
        ExecutorService service = Executors.newCachedThreadPool();
        try {

            // Passes the NUMREP field and 6 as LENGTH.
            Future<?> f = service.submit(new Thread(new FingerThread(this, bits, NUMREP, 6)));
            f.get(tOUT, TimeUnit.MILLISECONDS);
            service.shutdownNow();
        } catch (final Exception ex) {
            System.out.println("Thread timeout!");
            List<Runnable> threads = service.shutdownNow();
            for (Runnable r : threads) {
                System.out.println("Thread shutdown: " + r);
            }
            return null;
        }
        // Reached only when get returned normally. fprints then holds what FingerThread stored,
        // and Future.get makes that write visible to this thread.
        return fprints;
    }


    /**
     * The NUMREP parameter shadows the field, so this overload leaves the field unchanged. The
     * timeout and result handling are the same as in fingerprint(int).
     */
    public int[] fingerprint(int bits, int NUMREP, int LENGTH) {
        int tOUT = 10000;
        ExecutorService service = Executors.newCachedThreadPool();
        try {

            Future<?> f = service.submit(new Thread(new FingerThread(this, bits, NUMREP, LENGTH)));
            f.get(tOUT, TimeUnit.MILLISECONDS);
            service.shutdownNow();
        } catch (final Exception ex) {
            System.out.println("Thread timeout!");
            List<Runnable> threads = service.shutdownNow();
            for (Runnable r : threads) {
                System.out.println("Thread shutdown: " + r);
            }
            return null;
        }
        return fprints;
    }

    public float molWeight() {
        // The toolkit mass is a double and is narrowed to float here.
        return (float) mol.getMass();
    }

    public String molFormula() {
        return mol.getFormula();
    }

    @SuppressWarnings("deprecation")
	public String getProperty(String propName) {
        try {
            // Any toolkit exception becomes the marker string "#error".
            return mol.getProperty(propName);

        } catch (Exception e) {
            return "#error";
        }
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        // Resets fprints so that a fingerprint computed for the previous molecule is not returned
        // for this one.
        this.fprints = null;
    }

    public Molecule getMol() {
        return mol;
    }

    private void loadJchemFormat(String data, String opt) throws Exception {
        // Throws if the parsed atom count exceeds the input's character count, for example 20
        // atoms from a 3-character string. mol is replaced only after this check passes, so any
        // failure leaves the old molecule in place.
        Molecule molecule = MolImporter.importMol(data);

        if (molecule.getAtomCount() > data.length()) {
            throw new Exception("Interpretted as Peptide, which is not allowed");
        }
        mol = molecule;
    }

    /**
     * If toFormat throws, the same format is retried on the simplified molecule. An exception from
     * that retry propagates to the caller, which is what lets export's SMILES fallbacks run.
     */
    private String exportJchemFormat(String opt) {
        String returnStr = null;
        try {
            returnStr = mol.toFormat(opt);
        } catch (Exception e) {
            returnStr = mol.getSimplifiedMolecule().toFormat(opt);
        }
        return returnStr;
    }

    /**
     * Rebuilds mol by exporting it as cxsmarts and importing the text into a new Jchemical.
     * Coordinates are then carried over by atom map: a new atom with map k takes the coordinates
     * of cas[k-1]. The maps in the export must therefore be 1-based positions in the old atom
     * array.
     */
    public void doClean() {
        ChemicalAtom[] cas = getAtomArray();
        Map<ChemicalAtom, Integer> m = getAtomMap();
        generateAtomMap();
        try {
            Jchemical jchem = new Jchemical();
            jchem.loadJchemFormat(mol.exportToFormat("cxsmarts"), null);
            // Restores the old atoms' maps from m, which was captured before generateAtomMap ran.
            for (ChemicalAtom ca : cas) {
                ca.setAtomMap(m.get(ca));
            }
            for (ChemicalAtom ca : jchem.getAtomArray()) {
                // A map of 0, or one above cas.length, indexes outside cas. The resulting
                // exception is caught, and mol stays as it was.
                ca.setCoords(cas[ca.getAtomMap() - 1].getCoords());
            }
            // The swap happens only after every coordinate has been copied.
            mol = jchem.mol;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Concatenates each int as unpadded lowercase hex and returns the hex form of that string's
     * hashCode, so the result has at most 8 hex digits. For example, {1, 255} gives "1ff", which
     * is then hashed. A null from fingerprint, caused by a timeout or a worker failure, returns
     * "#timeout".
     */
    public String fingerprint_hash(int bits) {
        int[] intarr = this.fingerprint(bits);
        if (intarr == null) return "#timeout";
        String retString = "";
        for (int value : intarr) {
            retString += Integer.toHexString(value);
        }
        return Integer.toHexString(retString.hashCode());
    }

    /**
     * An inner, non-static class. It stores its result directly in jchem.fprints instead of
     * returning it.
     */
    class FingerThread implements Runnable {
        private Jchemical jchem;
        private int bits;
        private int rep;
        private int LENGTH;

        public FingerThread(Jchemical jchem, int bits, int rep, int LENGTH) {
            this.jchem = jchem;
            this.bits = bits;
            this.rep = rep;
            this.LENGTH = LENGTH;
        }

        public void run() {
            MolHandler m = new MolHandler(jchem.mol);
            // bits / 32 is integer division. For example, 1000 bits gives 31 ints, and any value
            // below 32 gives 0.
            jchem.fprints = m.generateFingerprintInInts(bits / 32, rep, LENGTH);
        }
    }

    /**
     * Runs the toolkit clean with dimension 2 and an empty option string. It changes jchem.mol in
     * place from the pool thread.
     */
    static class CleanThread implements Runnable {
        private Jchemical jchem;
        private int bits;
        private int rep;
        private int LENGTH;

        public CleanThread(Jchemical jchem) {
            this.jchem = jchem;
        }

        public void run() {
            jchem.mol.clean(2, "");

        }
    }

    /**
     * Returns true once hydrogens have been removed.
     */
    public boolean removeHydrogens() {
        // An exception from the toolkit propagates to the caller; it is not turned into false.
        mol.hydrogenize(false);
        return true;
    }

	public Set<String> getPropertyList() {
        // A new LinkedHashSet keeps the keys in enumeration order. Changes to the returned set do
        // not affect mol.
        return new LinkedHashSet<String>(Collections.list(mol.getPropertyKeys()));
    }

    public int getPropertyCount() {
        return mol.getPropertyCount();
    }

    public String getName() {
        return mol.getName();
    }

    public ChemicalAtom[] getAtomArray() {
        // Each call returns a new array. Its elements still equal the earlier wrappers position by
        // position, because equality follows the wrapped MolAtom.
        makeAtomArray();
        return jAtoms;
    }

    public ChemicalBond[] getBondArray() {
        makeBondArray();
        return jBonds;
    }

    public List<Chemical> getComponents() {
        // Splits a clone, not mol, into its disconnected fragments. Each fragment is copied with
        // clonecopy into a fresh Molecule before being wrapped.
        Molecule[] smArr = mol.cloneMolecule().convertToFrags();
        List<Chemical> out = new ArrayList<Chemical>(smArr.length);
        for (Molecule sm : smArr) {
            Molecule m = new Molecule();
            sm.clonecopy(m);
            Jchemical jc = new Jchemical(m);
            out.add(jc);
        }
        return out;
    }

    private void makeBondArray() {
        // Fills the array in the order of mol.getBondArray().
        jBonds = new JchemicalBond[mol.getBondCount()];
        int i = 0;
        for (MolBond mb : mol.getBondArray()) {
            jBonds[i] = new JchemicalBond(mb);
            ++i;
        }
    }

    private void makeAtomArray() {
        // Fills the array in the order of mol.getAtomArray(). This is the same order that
        // getAtomIndex scans, so positions match the toolkit atom indexes.
        jAtoms = new JchemicalAtom[mol.getAtomCount()];
        int i = 0;
        for (MolAtom ma : mol.getAtomArray()) {
            jAtoms[i] = new JchemicalAtom(ma);
            ++i;
        }
    }

    public void removeAtom(ChemicalAtom ca) {
        // Arguments that are not JchemicalAtom are ignored; the same holds for addAtom, addBond
        // and removeBond.
        if (ca instanceof JchemicalAtom) {
            mol.removeNode(((JchemicalAtom) ca).ma);
        }
    }

    public void addAtom(ChemicalAtom ca) {
        if (ca instanceof JchemicalAtom) {
            mol.add(((JchemicalAtom) ca).ma);
        }
    }

    public void addBond(ChemicalBond cb) {
        if (cb instanceof JchemicalBond) {
            mol.add(((JchemicalBond) cb).mb);
        }
    }

    /**
     * Add a bond between two atoms of a given type
     * @param ca1
     * @param ca2
     * @param btype
     */
    public void addBond(ChemicalAtom ca1, ChemicalAtom ca2, int btype) {
        // Here the casts throw ClassCastException for other atom wrappers, whereas addAtom ignores
        // them.
        MolBond mb = new MolBond(((JchemicalAtom) ca1).ma, ((JchemicalAtom) ca2).ma, btype);
        mol.add(mb);
    }

    /**
     * Both atoms must be JchemicalAtom, or the casts throw. Stereo is set before the bond is
     * added. The returned wrapper is a new object but equals cb, since both wrap mb.
     */
    public ChemicalBond addBond(ChemicalAtom ca1, ChemicalAtom ca2, int btype, int stereo) {
        MolBond mb = new MolBond(((JchemicalAtom) ca1).ma, ((JchemicalAtom) ca2).ma, btype);
        ChemicalBond cb = new JchemicalBond(mb);
        cb.setStereo(stereo);
        mol.add(mb);
        return new JchemicalBond(mb);
    }

    public void removeBond(ChemicalBond cb) {
        if (cb instanceof JchemicalBond) {
            mol.removeEdge(((JchemicalBond) cb).mb);
        }
    }


    /**
     * A view over one MolAtom. Wrappers are created freely, and equality and hashing follow the
     * wrapped atom.
     */
    public static class JchemicalAtom extends ChemicalAtom {
        /**
         * Package-visible, so the enclosing class and the other wrappers can reach the toolkit
         * atom directly.
         */
        MolAtom ma;

        public JchemicalAtom(MolAtom ma) {
            super();
            this.ma = ma;
        }

        public void setAtomMap(int i) {
            ma.setAtomMap(i);
        }

        public void setRadical(int i) {
            ma.setRadical(i);
        }

        public int getRadical() {
            return ma.getRadical();
        }

        public int getAtomMap() {
            return ma.getAtomMap();
        }

        public int getBondCount() {
            return ma.getBondCount();
        }

        public ChemicalBond getBond(int i) {
            // Returns a new wrapper on each call, so compare results with equals, not ==.
            return new JchemicalBond(ma.getBond(i));
        }

        public void setAtomNo(int z) {
            ma.setAtno(z);
        }

        public int getAtomNo() {
            return ma.getAtno();
        }

        public String getSymbol() {
            return ma.getSymbol();
        }

        public int hashCode() {
            return ma.hashCode();
        }

        public boolean equals(Object o) {
            if (o instanceof JchemicalAtom) {
                return ((JchemicalAtom) o).ma.equals(ma);
            }
            return false;
        }

        public boolean isQueryAtom() {
            // Counts as a query atom when its atomic number is 112 or more, or when the toolkit
            // marks it as query or pseudo.
            if (ma.getAtno() < 112 && !ma.isQuery() && !ma.isPseudo()) {
                return false;
            }
            return true;
        }

        public Object clone() {
            MolAtom ma2 = (MolAtom) ma.clone();
            return new JchemicalAtom(ma2);
        }

        /**
         * Unlike clone, this keeps only the atomic number and x, y, z. All other atom settings
         * start at the MolAtom defaults.
         */
        public ChemicalAtom copyElement() {
            MolAtom ma2 = new MolAtom(ma.getAtno(), ma.getX(), ma.getY(), ma.getZ());
            return new JchemicalAtom(ma2);

        }

        public int getImplicitHydrogenCount() {
            return ma.getImplicitHcount();

        }

        public void setImplicitHydrogenCount(int h) {
            ma.setImplicitHcount(h);
        }

        public float[] getCoords() {
            // The coordinates are narrowed from double to float, and z is always included.
            return new float[]{(float) ma.getX(), (float) ma.getY(), (float) ma.getZ()};

        }

        public int getCharge() {
            return ma.getCharge();
        }

        public boolean isRingAtom() {

            // isRingBond uses this as a filter on both end atoms before it runs the SSSR search.
            if (ma.sringsize() < 21474836)
                return true;
            else
                return false;
        }

        public void setCoords(float[] coords) {
            // coords must have at least three elements; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            ma.setXYZ(coords[0], coords[1], coords[2]);
        }

        public int getIsotope() {
            return ma.getMassno();
        }

        public void setIsotope(int m) {
            ma.setMassno(m);
        }

        public void setCharge(int i) {
            ma.setCharge(i);
        }

        public static ChemicalAtom[] makeArray(MolAtom[] maArray) {
            ChemicalAtom[] caArray = new ChemicalAtom[maArray.length];
            int i = 0;
            for (MolAtom ma : maArray) {
                // caArray[i] wraps maArray[i], so the input order is kept.
                caArray[i] = new JchemicalAtom(maArray[i]);
                ++i;
            }
            return caArray;
        }

        public boolean isRgroupAtom() {
            if (ma.getRgroup() >= 1)
                return true;
            else
                return false;
        }

        public int getRgroupIndex() {
            return ma.getRgroup();
        }

        public void setRgroupIndex(int i) {
            // A nonzero index clears any extra label, sets atomic number 131, stores the alias
            // "_R" + i and then sets the index; for example, 2 gives the alias "_R2". Zero only
            // clears the R-group index and leaves the element and alias as they were.
            if (i != 0) {
                ma.clearExtraLabel();
                ma.setAtno(131);
                ma.setRgroup(0);
                ma.setAliasstr("_R" + i);
                ma.setRgroup(i);
            } else ma.setRgroup(0);
        }

        public void setAlias(String s) {
            ma.setAliasstr(s);
        }

        public String getAlias() {
            String alias = ma.getAliasstr();
            // Falls back to the element symbol when no alias is set.
            if (alias == null) return getSymbol();
            else return alias;
        }

        public int getStereo() {
            // Only carbon, sulfur, phosphorus and charged nitrogen go on to a chirality lookup.
            // Every other element returns 0.
            if (ma.getAtno() != 6 && ma.getAtno() != 16 && ma.getAtno() != 15 && (ma.getAtno() != 7 || ma.getCharge() == 0))
                return 0;
            // The chirality lookup below works by index within the parent molecule.
            int i = getAtomIndex();
            if (ma.getAtno() == 15) {
                // Counts terminal oxygens. An oxygen neighbour with one bond counts once.
                // Otherwise it counts once for each bond to a hydrogen other than this atom. P=O
                // plus P-OH with an explicit H reaches 2, so 0 is returned without a chirality
                // lookup.
                int termOxy = 0;
                for (ChemicalAtom ca : getNeighbors()) {
                    if (ca.getAtomNo() == 8) {
                        if (ca.getBondCount() == 1) {
                            termOxy++;
                        } else {
                            for (ChemicalBond cb : ca.getBonds()) {
                                if (!cb.getOtherAtom(ca).equals(this) && (cb.getOtherAtom(ca).getAtomNo() == 1)) {
                                    termOxy++;
                                }
                            }
                        }
                    }
                }
                if (termOxy >= 2) {
                    return 0;
                }
            }


            // Toolkit chirality codes 48, 128 and 256 map to 3, 1 and 2; any other code gives 0.
            int ster = ma.getParent().getChirality(i);
            switch (ster) {
                case 48: {
                    return 3;
                }
                case 128: {
                    return 1;
                }
                case 256: {
                    return 2;
                }
            }
            return 0;
        }

        public int getParity() {
            int f = ma.getFlags();
            // Keeps flag bits 4 to 6. Values 0x10, 0x20 and 0x30 give 1, 2 and 3, and any other
            // pattern, such as 0x40, gives 0.
            int p = f & 0x70;
            switch (p) {
                case 0x10:
                    return 1;
                case 0x20:
                    return 2;
                case 0x30:
                    return 3;
            }
            return 0;
        }

        public void setParity(int p) {
            // Parity is set through the parent molecule, using this atom's index.
            ma.getParent().setParity(getAtomIndex(), p);
        }

        private int getAtomIndex() {
            // A linear scan using equals. If ma is absent, the result equals the atom count, one
            // past the last valid index.
            int i = 0;
            for (MolAtom ma2 : ma.getParent().getAtomArray()) {
                if (ma2.equals(ma))
                    break;
                else i++;
            }
            return i;
        }

        public void setAtomList(int[] alist) {
            ma.setList(alist);
        }

        public int[] getAtomList() {
            return ma.getList();
        }
    }

    /**
     * A view over one MolBond. Equality and hashing follow the wrapped bond.
     */
    public static class JchemicalBond extends ChemicalBond {
        MolBond mb;

        public JchemicalBond(MolBond mb) {
            super();
            this.mb = mb;
        }

        public int getType() {
            return mb.getType();
        }

        public ChemicalAtom getOtherAtom(ChemicalAtom cA) {
            // cA must be a JchemicalAtom, or the cast throws.
            return new JchemicalAtom(mb.getOtherAtom(((JchemicalAtom) cA).ma));
        }

        public boolean equals(Object o) {
            if (o instanceof JchemicalBond) {
                return ((JchemicalBond) o).mb.equals(mb);
            }
            return false;

        }

        public int hashCode() {
            return mb.hashCode();

        }

        public boolean isQueryBond() {
            return mb.isQuery();
        }

        public ChemicalAtom[] getAtoms() {
            ChemicalAtom[] caA = new ChemicalAtom[2];
            caA[0] = new JchemicalAtom(mb.getAtom1());
            caA[1] = new JchemicalAtom(mb.getAtom2());
            return caA;

        }

        public int getStereo() {
            // Reads the stereo value as seen from atom1: 8 maps to 1, 16 maps to 6, and anything
            // else maps to 0.
            switch (mb.getStereo1(mb.getAtom1())) {

                case 8: {
                    return 1;
                }
                case 16: {
                    return 6;
                }
                default:
                    return 0;
            }
        }


        public void setStereo(int stereo) {
            // Steps the wedge until getStereo matches, giving up after 4 steps. getStereo only
            // yields 0, 1 or 6, so a target such as 2 uses all 4 steps and leaves whatever state
            // the last step produced.
            for (int tries = 0; getStereo() != stereo && tries < 4; tries++) {
                mb.stepWedge();
            }
        }

        public boolean isRingBond() {
            // Returns true when some SSSR ring contains both end atoms' indexes. For example, a
            // ring {0,1,2,3,4,5} matches a bond between atoms 1 and 2.
            boolean possible = getAtoms()[0].isRingAtom() && getAtoms()[1].isRingAtom();
            if (possible) {
                Molecule m = mb.getParent();
                Set<Integer> maSet = new HashSet<Integer>();
                for (int i = 0; i < m.getAtomCount(); i++) {
                    if (m.getAtom(i).equals(mb.getAtom1()))
                        maSet.add(i);
                    if (m.getAtom(i).equals(mb.getAtom2()))
                        maSet.add(i);
                }
                int[][] rings = m.getSSSR();
                for (int[] ring : rings) {
                    int match = 0;
                    for (int atomIndex : ring) {
                        if (maSet.contains(atomIndex))

                            match++;
                    }
                    if (match >= 2) return true;
                }
                return false;
            }
            return false;
        }

        public void setType(int type) {
            mb.setType(type);
        }

        public String toString() {
            // Shows the atom maps of both ends, for example "3-4".
            return mb.getAtom1().getAtomMap() + "-" + mb.getAtom2().getAtomMap();
        }

    }

    /**
     * Wraps a toolkit Sgroup. Type 1 is treated as a MultipleSgroup everywhere in this class.
     */
    public static class JchemicalGroup extends ChemicalGroup {
        public Sgroup _sg = null;

        public JchemicalGroup(Sgroup sg) {
            _sg = sg;
        }

        public int getAtomCount() {
            return _sg.getAtomCount();
        }

        public ChemicalAtom[] getAtomArray() {
            return JchemicalAtom.makeArray(_sg.getAtomArray());
        }

        public ChemicalAtom getAtom(int i) {
            return new JchemicalAtom(_sg.getAtom(i));
        }

        public int getType() {
            return _sg.getType();
        }

        public int getConnectivity() {
            return _sg.getConnectivity();
        }

        public boolean getHasBrackets() {
            return _sg.hasBrackets();
        }

        public String getSubScript() {
            // For type 1, the multiplier is returned as text, so 3 gives "3". The cast assumes
            // every type-1 Sgroup is a MultipleSgroup.
            if (_sg.getType() == 1) {
                MultipleSgroup ms = (MultipleSgroup) _sg;
                return "" + ms.getMultiplier();
            } else {
                return _sg.getSubscript();
            }
        }

        public String getSuperScript() {
            return _sg.getSuperscript();
        }

        public float[] getBracketCoordinates() {
            return calculateBracketCoordinates();
        }

        public Rectangle2D getBracketBoundingBox() {
            // No box is computed, so callers must handle null.
            return null;
        }

        public int getRepeatCount() {
            return 0;
        }

        public ChemicalAtom[] getOutsideNeighbors() {
            // Collects atoms outside the group that bond to at least one group atom. It removes
            // the group's atoms from all parent atoms, then keeps those with a neighbour in the
            // group. The set operations work because wrapper equality follows MolAtom. The result
            // comes from a HashSet, so its order is unspecified.
            Chemical c = new Jchemical(_sg.getParentMolecule());
            ChemicalAtom[] allAtoms = c.getAtomArray();
            ChemicalAtom[] groupAtoms = getAtomArray();
            Set<ChemicalAtom> allSet = new HashSet<ChemicalAtom>();
            Set<ChemicalAtom> groupSet = new HashSet<ChemicalAtom>();
            for (ChemicalAtom ca : allAtoms) {
                allSet.add(ca);
            }
            for (ChemicalAtom ca : groupAtoms) {
                groupSet.add(ca);
            }
            allSet.removeAll(groupSet);
            Set<ChemicalAtom> goodAtoms = new HashSet<ChemicalAtom>();
            for (ChemicalAtom ca : allSet) {
                for (ChemicalAtom testAtom : ca.getNeighbors()) {
                    if (groupSet.contains(testAtom)) {
                        goodAtoms.add(ca);
                        break;
                    }
                }
            }
            ChemicalAtom[] retSet = new ChemicalAtom[goodAtoms.size()];
            goodAtoms.toArray(retSet);
            return retSet;
        }

        public void setType(int type) {
            // Sets the Sgroup subtype, which is not the value getType returns.
            _sg.setSubType(type);

        }

        public void addAtom(ChemicalAtom ca) {
            // The cast throws for any wrapper that is not a JchemicalAtom.
            MolAtom ma = ((JchemicalAtom) ca).ma;
            _sg.add(ma);
        }

        public void removeAtom(ChemicalAtom ca) {
            _sg.removeAtom(((JchemicalAtom) ca).ma);
        }

        public void expand() {
        }

        public void contract() {
        }

        public int getMultiplier() {
            // Groups that are not multiple groups report 1, and setMultiplier ignores them.
            if (_sg.getType() == 1) {
                MultipleSgroup ms = (MultipleSgroup) _sg;
                return ms.getMultiplier();
            }
            return 1;
        }

        public void setMultiplier(int m) {
            if (_sg.getType() == 1) {
                MultipleSgroup ms = (MultipleSgroup) _sg;
                ms.setMultiplier(m);

            }
        }
    }

    /**
     * An existing Jchemical is returned as is, so the caller shares its molecule. Any other
     * Chemical is exported as sdf and re-imported. If that import fails, the stack trace is
     * printed and the returned Jchemical stays empty.
     */
    public static Jchemical makeJchemical(Chemical c) {
        Jchemical jc;
        if (!(c instanceof Jchemical)) {
            jc = new Jchemical();
            try {
                jc.load(c.export(2), 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            jc = (Jchemical) c;
        }
        return jc;
    }

    public void setName(String name) {
        mol.setName(name);
    }
    
	public static void main(String[] args) throws Exception {
		// Builds a chemical from three identical fragments plus O using format 5. It then reduces
		// multiples, prints the Sgroup count, runs the 2D clean and prints the sdf.
		ChemicalReader cr = new JchemicalReader();
		Jchemical c = (Jchemical) cr.createChemical("C1=CC=CC=C1CCCCCCCC.C1=CC=CC=C1CCCCCCCC.C1=CC=CC=C1CCCCCCCC.O", 5);
		c.reduceMultiples();
		System.out.println(c.getSGroupCount());
		c.clean2D();
		System.out.println(c.export(2));
	}
	
	/**
	 * Fuses the other molecule's atoms into mol. Chemicals that are not Jchemical are converted
	 * through sdf first.
	 */
	public void addChemical(Chemical c) {
		Jchemical jc = makeJchemical(c);
		mol.fuse(jc.getMol());
	}

	public int getDim() {
		// Returns 0 when no molecule is held.
		if (mol!=null)
			return mol.getDim();
		else return 0;
	}

	public ChemicalGroup makeChemicalGroup(int type) {
		// Type 1 builds a MultipleSgroup to match the type-1 checks in JchemicalGroup. Other types
		// build a plain Sgroup of that type on mol.
		switch (type) {
		case 1:
			return new JchemicalGroup(new MultipleSgroup(mol,false));
		default:
			return new JchemicalGroup(new Sgroup(mol,type));
		}
	}

	public ChemicalAtom addAtom(String symbol) {
		// The atomic number comes from MolAtom.numOf(symbol). The returned wrapper views the atom
		// that was just added.
		MolAtom ma = new MolAtom(MolAtom.numOf(symbol));
		JchemicalAtom ca = new JchemicalAtom(ma);
		addAtom(ca);
		return ca;
	}

	public Chemical cloneChemical() {
		// The copy has its own molecule, so edits to it leave mol unchanged.
		return new Jchemical(mol.cloneMolecule());
	}

	public ChemicalGroup[] getSGroups() {
		// Returns new wrappers in toolkit Sgroup order.
		ChemicalGroup[] cgArray = new ChemicalGroup[mol.getSgroupCount()];
		int i=0;
		for (Sgroup sg : mol.getSgroupArray()) {
			cgArray[i++] = new JchemicalGroup(sg);
		}
		return cgArray;
	}

	public int getSGroupCount() {
		return mol.getSgroupCount();
	}
	
	/**
	 * Registers sg as the parent of each of its atoms in mol. The cast requires a JchemicalGroup,
	 * and a group with no atoms registers nothing.
	 */
	public void addSGroup(ChemicalGroup cg) {
		Sgroup sg = ((JchemicalGroup)cg)._sg;
		for (MolAtom ma: sg.getAtomArray()) 
			mol.setSgroupParent(ma, sg, true);
	}

	@Override
	public ChemicalFactory getChemicalFactory() {
		// Returns a new reader on each call.
		return new JchemicalReader();
	}	
}
