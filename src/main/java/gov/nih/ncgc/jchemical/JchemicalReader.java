/*
 * Reads molecules one at a time from a file or stream and keeps one record read ahead. load
 * replaces any earlier importer and fetches the first record; next returns the cached record and
 * fetches the following one; hasNext only checks the cache. At the end of input the importer is
 * closed, and a read error also ends iteration. The class also creates the matching chemical,
 * reader, matcher and renderer.
 */
package gov.nih.ncgc.jchemical;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import gov.nih.ncgc.chemical.Chemical;
import gov.nih.ncgc.chemical.ChemicalMatcher;
import gov.nih.ncgc.chemical.ChemicalReader;
import gov.nih.ncgc.chemical.ChemicalRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class JchemicalReader extends ChemicalReader {

	MolImporter mi;
	Chemical nextOne = null;

	@Override
	public Chemical next() {
		Chemical n = nextOne;
		nextOne = cacheNext();
		return n;
	}

	@Override
	public boolean hasNext() {
		try {
			return nextOne != null;
		} catch (Exception e) {
			return false;
		}
	}

	private Chemical cacheNext(){
		Molecule mol = new Molecule();
		try {
			// False means there are no more records, so the null cache makes hasNext return false.
			if (!mi.read(mol)) {
				mi.close();
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Jchemical jchem = new Jchemical();
		jchem.setMol(mol);
		return jchem;
		
	}
	
	@Override
	public void load(String filename) throws Exception {
		if (mi != null) mi.close();
		mi = new MolImporter(filename);
		nextOne = cacheNext();
	}

	@Override
	public void load(InputStream st) throws Exception {
		if (mi != null) mi.close();
		mi = new MolImporter(st);
		nextOne = cacheNext();
	}

	@Override
	public void remove() {
		// Do nothing
	}

	@Override
	public int estimateNumber() {
		return mi.estimateNumRecords();
	}

	@Override
	public Iterator<Chemical> iterator() {
		return this;
	}

	@Override
	public Chemical createChemical() {
		return new Jchemical();
	}

	@Override
	public ChemicalReader createChemicalReader() {
		return new JchemicalReader();
	}

	@Override
	public ChemicalMatcher createChemicalMatcher() {
		return new JchemicalMatcher();
	}

	@Override
	public ChemicalRenderer createChemicalRenderer() {
		return new JchemicalRenderer();
	}
	
}
