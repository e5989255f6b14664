package gov.nih.ncgc.jchemical;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.chemical.chemical;
import gov.nih.ncgc.chemical.chemicalAtom;
import gov.nih.ncgc.chemical.chemicalBond;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This Jchemical object implements chemical as a wrapper around the Marvin
 * Molecule object class.
 * Here, we also implement a JChemicalAtom and a JChemicalBond.
 * 
 */
public class Jchemical extends chemical {
	/**
	 * The wrapped molecule. Every method reads and changes it in place, and wrappers returned by
	 * makeJchemical or getMol share it.
	 */
	private Molecule mol = null;
	/**
	 * Written by the fingerprint worker thread and returned by fingerprint. setMol clears it.
	 */
	private int[] fprints = null;
	private JchemicalAtom jAtoms[] = null;
	private JchemicalBond jBonds[] = null;
	/**
	 * Bit density used by fingerprint(int). The three-argument form takes its own value instead.
	 */
	public int NUMREP = 2;

	public Jchemical(Molecule molecule) {
		mol = molecule;
	}

	public Jchemical() {
		mol = new Molecule();
	}

	/**
	 * load method.
	 * This applies to different formats...
	 * 0:  smiles
	 * 1: mol
	 * 2: sdf
	 * 
	 * @param data
	 * @param format
	 * @throws Exception 
	 */
	//<editor-fold defaultstate="collapsed" desc="FORMAT">
	@Override
	public void load(String data, int format) throws Exception {
		// Only codes 0 to 2 get a format name, and loadJchemFormat does not pass the name on, so
		// every code parses data the same way. Import errors propagate to the caller.
		switch (format) {
			case 0: // smiles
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
		}
	}//</editor-fold>

	/** clean2d()
	 * 
	 *  call the MOL object clean2d() method and return T/F.
	 * @return  "true" if success, "false" if fails
	 * 
	 * */
	//<editor-fold defaultstate="collapsed" desc="Clean()2D">
	@Override
	public boolean clean2D() {
		try {
			mol.clean(2, "");
			return true;
		} catch (Exception e) {
			return false;
		}
	}//</editor-fold>

	/** aromatize()
	 * 
	 *  call the MOL object aromatize() method and return T/F.
	 * @return  "true" if success, "false" if fails
	 * 
	 * */
	//<editor-fold defaultstate="collapsed" desc="aromatize">
	@Override
	public boolean aromatize() {

		try {
			mol.aromatize();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}//</editor-fold>

	/** dearomatize()
	 * 
	 *  call the MOL object dearomatize() method and return T/F.
	 * @return  "true" if success, "false" if fails
	 * 
	 * */
	//<editor-fold defaultstate="collapsed" desc="dearomatize">
	@Override
	public boolean dearomatize() {

		try {
			mol.dearomatize();
			return true;
		} catch (Exception e) {
			return false;
		}
	}//</editor-fold>

	/** setProperty
	 * 
	 *  Call the MOL's setProperty method and return T/F
	 * 
	 * @param propName a string header of the property name [i.e., olint.propname]
	 * @param propValue a string value of the property, which will be set to " " if ""
	 * @return "true" if success, "false" if fails
	 */
	//<editor-fold defaultstate="collapsed" desc="setProperty">
	@Override
	public boolean setProperty(String propName, String propValue) {
		try {
			// A null propValue throws here, and the catch turns that into false.
			if (!propValue.equals("")) {
				mol.setProperty(propName, propValue);
			} else {
				// Empty values are stored as a single space rather than an empty string.
				mol.setProperty(propName, " ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}//</editor-fold>

	/** export. 
	 * 
	 * Exports the molecule to given format, 
	 * which defines what to export as...
	 * 
	 * 0: cxsmiles
	 * 1: mol file
	 * 2: sdf file -- different from just a MOL file
	 * 6: CSMOL (special format)
	 * 7: smarts
	 * 
	 * 
	 * @param what target format
	 * @return string of molecule in the given format, or null if unsupported.
	 * 
	 */
	//<editor-fold defaultstate="collapsed" desc="EXPORT">
	@Override
	public String export(int what) {
		// Codes 3 to 5 and any unlisted code return null, so callers must check before use.
		switch (what) {
			case 0: // cxsmiles
				return exportJchemFormat("cxsmiles");
			case 1: // mol file
				return exportJchemFormat("mol");
			case 2: // sdf file
				return exportJchemFormat("sdf");
			case 6:
				return exportJchemFormat("csmol");
			case 7:
				return exportJchemFormat("smarts");
			default:
				return null; // not yet implemented
		}
	}//</editor-fold>

	/** Get the fingerprint of the molecule
	 * 
	 * @param Nints get the ints and interpret with BigInteger( (intarray), 2) 
	 * 
	 * @return get back an int array that could be big (or null on timeout).
	 * 
	 */
	//<editor-fold defaultstate="collapsed" desc="fingerprint when KO">
	public int[] fingerprint(int Nints) {

		// Ten-second limit on fingerprint generation. Each call makes its own pool so the work can
		// be abandoned.
		int tOUT = 10000;
		ExecutorService service = Executors.newCachedThreadPool();
		try {
			// Uses the NUMREP field and a fixed length of 6.
			Runnable r = new fingerThread(this, Nints, NUMREP, 6);
			// The Thread object is never started. The executor only calls its run(), which runs r
			// on the pool thread.
			Future f = service.submit(new Thread(r));
			// The worker writes its result into fprints rather than returning it, so fprints is
			// read only after this wait.
			f.get(tOUT, TimeUnit.MILLISECONDS);
			List<Runnable> threads = service.shutdownNow();
			for (Runnable sdThr : threads) {
			}
			return fprints;
		} catch (Exception ex) {
			// Timeout, interruption and any failure inside the worker all end here and give null.
			System.out.println("Thread timeout!");
			// shutdownNow interrupts the worker. If it still finishes later, it can overwrite
			// fprints.
			List<Runnable> threads = service.shutdownNow();

			for (Runnable sdThr : threads) {
				System.out.println("Thread shutdown: " + sdThr);
			}
			return null;
		}

	}// </editor-fold>

	/** Get the fingerprint of the molecule
	 * 
	 * @param Nints get the ints and interpret with BigInteger( (intarray), 2)
	 * @param NUMREP the number of bits to set (controls the density)
	 * @param LENGTH the algorithm for making the fingerprint
	 * @return get back an int array that could be big (or null)
	 */
	//<editor-fold defaultstate="collapsed" desc="fingerprint WORKS">
	public int[] fingerprint(int Nints, int NUMREP, int LENGTH) {
		// Same steps as fingerprint(int), with density and length supplied by the caller.
		int tOUT = 10000;
		ExecutorService service = Executors.newCachedThreadPool();
		try {
			Runnable r = new fingerThread(this, Nints, NUMREP, LENGTH);
			Future f = service.submit(new Thread(r));
			f.get(tOUT, TimeUnit.MILLISECONDS);
			List<Runnable> threads = service.shutdownNow();
			for (Runnable sdThr : threads) {
			}
			return fprints;
		} catch (Exception ex) {
			System.out.println("Thread timeout!");
			List<Runnable> threads = service.shutdownNow();

			for (Runnable sdThr : threads) {
				System.out.println("Thread shutdown: " + sdThr);
			}
			return null;
		}
	}//</editor-fold>

	/**
	 * compute the Molecular weight of the molecule
	 * @return float of molecular weight    
	 */
	//<editor-fold defaultstate="collapsed" desc="molWeight() -- works">
	@Override
	public float molWeight() {
		return (float) mol.getMass();
	}//</editor-fold>

	/**
	 * compute the molecular formula of the molecule
	 * @return molecular formula
	 * 
	 */
	//<editor-fold defaultstate="collapsed" desc="molFormula() -- works">
	@Override
	public String molFormula() {
		return mol.getFormula();
	}//</editor-fold>

	/**
	 * Get the property of a molecule -- return "#error" if fails.
	 * @param propName string of the property that is to be retrieved
	 * @return string of the property value.
	 */
	//<editor-fold defaultstate="collapsed" desc="getProperty(propName)">
	@Override
	public String getProperty(String propName) {
		try {
			return mol.getProperty(propName);
		} catch (Exception e) {
			return "#error";
		}
	} //</editor-fold>

	public void setMol(Molecule mol) {
		this.mol = mol;
		fprints = null; // cached fingerprint no longer matches the molecule
	}

	public Molecule getMol() {
		return mol;
	}

	/** Load the molecule from a string in a Jchem-readable format
	 * 
	 * @param data the molecule data
	 * @param opt the format name (not used by the importer)
	 * @throws Exception 
	 */
	//<editor-fold defaultstate="collapsed" desc="loadJchemFormat">
	private void loadJchemFormat(String data, String opt) throws Exception {

		// Both branches import the same way, so opt has no effect on parsing.
		if (opt != null) {
			mol = MolImporter.importMol(data);
		} else {
			mol = MolImporter.importMol(data);
		}

	}//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="exportJchemFormat">
	private String exportJchemFormat(String opt) {
		String returnStr = null;
		returnStr = mol.toFormat(opt);
		return returnStr;
	}//</editor-fold>

	/** Get a reasonably unique hash code for the molecule
	 * 
	 * @param Nints number of ints to compute for the molecule
	 * @return a hex (int->string)
	 * 
	 */
	public String fingerprint_hash(int Nints) {
		// Uses NUMREP and length 6, and waits up to ten seconds.
		int[] intarr = this.fingerprint(Nints);
		if (intarr == null) {
			return "#timeout";
		}
		String retString = "";
		// Hex digits are not zero-padded, so {0x1, 0x23} and {0x12, 0x3} both build "123" and hash
		// the same.
		for (int i : intarr) {
			retString += Integer.toHexString(i);
		}
		return Integer.toHexString(retString.hashCode());
	}

	/**
	 * Worker for fingerprint. It stores its result in the owning Jchemical's fprints field instead
	 * of returning it.
	 */
	class fingerThread implements Runnable {

		private Jchemical jchem;
		private int Nints;
		private int rep;
		private int LENGTH;

		public fingerThread(Jchemical jchem, int Nints, int rep, int LENGTH) {
			this.jchem = jchem;
			this.Nints = Nints;
			this.rep = rep;
			this.LENGTH = LENGTH;
		}

		@Override
		public void run() {
			MolHandler m = new MolHandler(jchem.mol);
			// Nints counts bits: 1024 gives 32 ints, and any value below 32 gives zero ints by
			// integer division.
			jchem.fprints = m.generateFingerprintInInts(Nints / 32, rep, LENGTH);
		}
	}

	@Override
	public boolean removeHydrogens() {
		// Returns false even when the call completes.
		mol.hydrogenize(false);
		return false;
	}

	@Override
	public Iterable<String> getPropertyList() {
		return Collections.list(mol.getPropertyKeys());
	}

	@Override
	public int getPropertyCount() {
		return mol.getPropertyCount();
	}

	@Override
	public String getName() {
		return mol.getName();
	}

	@Override
	public chemicalAtom[] getAtomArray() {
		// Rebuilt from the molecule on every call, so the wrappers are new objects each time.
		// Compare them with equals, which goes by the wrapped MolAtom.
		makeAtomArray();
		return jAtoms;
	}

	@Override
	public chemicalBond[] getBondArray() {
		makeBondArray();
		return jBonds;
	}

	private void makeBondArray() {
		jBonds = new JchemicalBond[mol.getBondCount()];
		int i = 0;
		for (MolBond mb : mol.getBondArray()) {
			jBonds[i] = new JchemicalBond(mb);
			i += 1;
		}
	}

	private void makeAtomArray() {
		jAtoms = new JchemicalAtom[mol.getAtomCount()];
		int i = 0;
		for (MolAtom ma : mol.getAtomArray()) {
			jAtoms[i] = new JchemicalAtom(ma);
			i += 1;
		}
	}

	@Override
	public void removeAtom(chemicalAtom ca) {
		// Atoms of other chemical types are ignored without error.
		if (ca instanceof JchemicalAtom) {
			mol.removeNode(((JchemicalAtom) ca).ma);
		}
	}

	@Override
	public void addAtom(chemicalAtom ca) {
		if (ca instanceof JchemicalAtom) {
			mol.add(((JchemicalAtom) ca).ma);
		}
	}

	@Override
	public void addBond(chemicalBond cb) {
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
	@Override
	public void addBond(chemicalAtom ca1, chemicalAtom ca2, int btype) {
		// Unlike the other add and remove methods, the atoms are cast without a type check, so
		// wrappers of other types throw ClassCastException.
		MolBond mb2 = new MolBond(((JchemicalAtom) ca1).ma, ((JchemicalAtom) ca2).ma, btype);
		mol.add(mb2);
	}

	@Override
	public void removeBond(chemicalBond cb) {
		if (cb instanceof JchemicalBond) {
			mol.removeEdge(((JchemicalBond) cb).mb);
		}
	}

	/**
	 * Returns c itself when it is already a Jchemical, sharing its molecule. Otherwise copies it
	 * through an SDF export.
	 */
	public static Jchemical makeJchemical(chemical c) {

		Jchemical jc;

		if (!(c instanceof Jchemical)) {
			jc = new Jchemical();
			try {
				jc.load(c.export(2), 2);
			} catch (Exception e) {
				// If the SDF cannot be read, the error is only printed and a Jchemical with an
				// empty molecule is returned.
				e.printStackTrace();
			}
		} else {
			jc = (Jchemical) c;
		}

		return jc;

	}

	/**
	 * JchemicalAtom - given a MOL, wrap MolAtom
	 */
	static public class JchemicalAtom extends chemicalAtom {

		MolAtom ma;

		public JchemicalAtom(MolAtom ma) {
			this.ma = ma;
		}

		@Override
		public void setAtomMap(int i) {
			ma.setAtomMap(i);
		}

		@Override
		public int getAtomMap() {
			return ma.getAtomMap();
		}

		@Override
		public int getBondCount() {
			return ma.getBondCount();
		}

		@Override
		public chemicalBond getBond(int i) {
			// Returns a new wrapper on each call. equals compares the wrapped MolBond.
			return new JchemicalBond(ma.getBond(i));
		}

		@Override
		public void setAtomNo(int z) {
			ma.setAtno(z);
		}

		@Override
		public int getAtomNo() {
			return ma.getAtno();
		}

		@Override
		public String getSymbol() {
			return ma.getSymbol();
		}

		@Override
		public int hashCode() {
			return ma.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof JchemicalAtom) {
				return ((JchemicalAtom) o).ma.equals(this.ma);
			}
			return false;
		}

		@Override
		public boolean isQueryAtom() {
			if (ma.getAtno() == 112) {
				return true;
			}
			return false;
		}

		//<editor-fold defaultstate="collapsed" desc="Cloning the Atom">
		@Override
		public Object clone() {
			// Copies through the MolAtom's own clone, whereas copyElement below keeps only atomic
			// number and coordinates.
			MolAtom clonedAtom = (MolAtom) ma.clone();
			chemicalAtom clonedChem;
			clonedChem = new JchemicalAtom(clonedAtom);
			return clonedChem;

		}

		@Override
		public chemicalAtom copyElement() {
			// Only atomic number and x, y, z are passed to the new atom.
			MolAtom newAtom = new MolAtom(ma.getAtno(), ma.getX(), ma.getY(), ma.getZ());
			chemicalAtom newChem = new JchemicalAtom(newAtom);
			return newChem;
		}//</editor-fold>

		@Override
		public int getImplicitHydrogenCount() {
			return ma.getImplicitHcount();
		}

		@Override
		public void setImplicitHydrogenCount(int h) {
			ma.setImplicitHcount(h);
		}
	}

	/**
	 * JchemicalBond -- given a MOL Wrap a molBond
	 */
	static public class JchemicalBond extends chemicalBond {

		MolBond mb;

		public JchemicalBond(MolBond mb) {
			this.mb = mb;
		}

		@Override
		public int getType() {
			return mb.getType();
		}

		@Override
		public chemicalAtom getOtherAtom(chemicalAtom cA) {
			// cA must be a JchemicalAtom. The result is a fresh wrapper on each call.
			return new JchemicalAtom(mb.getOtherAtom(((JchemicalAtom) cA).ma));
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof JchemicalBond) {
				return ((JchemicalBond) o).mb.equals(this.mb);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return mb.hashCode();
		}

		@Override
		public boolean isQueryBond() {
			return mb.isQuery();
		}
		
		@Override
		public chemicalAtom[] getAtoms() {
			chemicalAtom[] atoms = new chemicalAtom[2];
			atoms[0] = new JchemicalAtom(mb.getAtom1());
			atoms[1] = new JchemicalAtom(mb.getAtom2());
			return atoms;
		}

		@Override
		public String toString() {
			// Shows atom map numbers, not indexes, e.g. "3-5".
			return mb.getAtom1().getAtomMap()+"-"+mb.getAtom2().getAtomMap();
		}
	}
}
