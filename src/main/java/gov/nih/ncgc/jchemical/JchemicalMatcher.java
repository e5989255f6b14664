/*
 * Finds substructure matches of one chemical in another with a MolSearch and expands each hit by
 * every symmetry of the query. setQuery converts the chemical, hands it to the search and stores
 * all automorphisms of the query, while setTarget sets the molecule that is searched. getMatches
 * runs the search and composes each automorphism with each hit. setQuery must come before
 * getMatches, because the automorphism list starts as null.
 */
package gov.nih.ncgc.jchemical;

import chemaxon.sss.search.MolSearch;
import chemaxon.struc.Molecule;

import gov.nih.ncgc.algo.graph.VFLib2;
import gov.nih.ncgc.chemical.Chemical;
import gov.nih.ncgc.chemical.ChemicalMatcher;

import java.util.ArrayList;
import java.util.Arrays;

public class JchemicalMatcher implements ChemicalMatcher {

	MolSearch ms;
	private int[][] autoMorph=null;

	public JchemicalMatcher() {
		ms = new MolSearch();
	}

	@Override
	public void setType(int search_type) {
		// Maps interface codes 1, 2 and 3 to MolSearch types 2, 6 and 4; any other code gets 2.
		switch (search_type) {
			case 1:
				ms.setSearchType(2);
				break;
			case 2:
				ms.setSearchType(6);
				break;
			case 3:
				ms.setSearchType(4);
				break;
			default:
				ms.setSearchType(2);
		}
	}
	
	private void setTrivialAutoMorph(){
		Molecule q = ms.getQuery();
		autoMorph = new int [1][q.getAtomCount()];
		for (int i=0;i<q.getAtomCount();i++) autoMorph[0][i]=i;
	}
	
	private void setDetailedAutoMorph(){
		Molecule q = ms.getQuery();
		VFLib2 vf = VFLib2.automorphism(q);
		autoMorph = vf.findAll();
	}

	@Override
	public void setQuery(Chemical c) {
		Molecule q = Jchemical.makeJchemical(c).getMol();
		ms.setQuery(q);
		setDetailedAutoMorph();
	}

	@Override
	public void setTarget(Chemical c) {
		ms.setTarget(Jchemical.makeJchemical(c).getMol());
	}

	private static int[] permute(int[] a, int[] b) {
		if (a.length != b.length) {
			throw new IllegalStateException("Array Lengths must be equal!");
		}

		int[] c = new int[a.length];

		for (int i = 0; i < a.length; ++i) {
			// Reads the hit through the automorphism: a = [1, 0] and b = [5, 7] give [7, 5].
			c[i] = b[a[i]];
		}

		return c;
	}

	@Override
	public Iterable<int[]> getMatches() {
		try {
			ArrayList<int[]> mapping = new ArrayList<int[]>();
			
			int[][] hits=ms.findAll();
			// The result holds one row per automorphism and hit pair. Any exception, including the
			// one from a missing query, is printed and gives null, and an empty result also gives
			// null.
			for (int[] autoMap :autoMorph)
				for (int[] result:hits)
					mapping.add(permute(autoMap, result));
			
			if (mapping.size() <= 0) {
				return null;
			}else{
				return mapping;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	

	public static void main(String args[]) throws Exception {
		ChemicalMatcher cm = new JchemicalMatcher();
		Chemical c1 = new Jchemical();
		Chemical c2 = new Jchemical();
		c1.load("c1ccccc1", 0);
		c2.load("c1ccccc1", 0);
		cm.setType(3);
		cm.setQuery(c1);
		cm.setTarget(c2);
		

		for (int[] a : cm.getMatches()) {
			System.out.println(Arrays.toString(a));
		}
	}
}
