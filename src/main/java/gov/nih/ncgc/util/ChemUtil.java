package gov.nih.ncgc.util;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Chemistry helpers over the toolkit's molecule graph.
 */
public class ChemUtil {

    /**
     * The fused ring systems of mol: rings of its smallest set of smallest rings that share a bond
     * (two atoms or more) are joined, and each system is given as the indices of its atoms, in
     * ascending order. Naphthalene gives one system of 10 atoms; biphenyl gives two of 6.
     */
    public static int[][] getRingSystems (Molecule mol) {
        List<BitSet> systems = new ArrayList<BitSet>();
        for (int[] ring : mol.getSSSR()) {
            BitSet system = new BitSet ();
            for (int a : ring) {
                system.set(a);
            }
            // Joining one system can make the grown one share a bond with another, so the
            // systems are scanned again until none is joined.
            for (boolean joined = true; joined; ) {
                joined = false;
                for (int i = 0; i < systems.size() && !joined; ++i) {
                    BitSet common = (BitSet)systems.get(i).clone();
                    common.and(system);
                    if (common.cardinality() >= 2) {
                        system.or(systems.remove(i));
                        joined = true;
                    }
                }
            }
            systems.add(system);
        }
        int[][] ret = new int[systems.size()][];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = systems.get(i).stream().toArray();
        }
        return ret;
    }
}
