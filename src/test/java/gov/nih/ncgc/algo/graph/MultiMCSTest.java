package gov.nih.ncgc.algo.graph;

import static org.junit.Assert.*;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MultiMCSTest {

    static Molecule mol (String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    static final String[] SET = {"c1ccccc1CCN", "c1ccccc1CCO", "c1ccccc1CC(=O)O", "C1CCCCC1"};

    /**
     * The cores as "SMILES span", searched at the coverage over a fresh copy of SET.
     */
    static List<String> cores (double coverage, List<Molecule> inputs, List<PropertyChangeEvent> events)
        throws Exception {
        MultiMCS mcs = new MultiMCS ();
        mcs.setCoverage(coverage);
        mcs.addPropertyChangeListener(events::add);
        for (String s : SET) {
            Molecule m = mol (s);
            inputs.add(m);
            mcs.add(m);
        }
        assertTrue(mcs.search());
        List<String> ret = new ArrayList<>();
        for (Molecule core : mcs.getMaxCores()) {
            ret.add(core.toFormat("smiles:q") + " " + core.getPropertyObject("span"));
        }
        return ret;
    }

    @Test
    public void coresAndSpansFollowCoverage() throws Exception {
        List<Molecule> inputs = new ArrayList<>();
        List<PropertyChangeEvent> events = new ArrayList<>();
        assertEquals(List.of("CCC {0, 1, 2, 3}"), cores (1., inputs, events));
        // three of four: the phenylethyl part; CCC is inside it, so not maximal
        assertEquals(List.of("CCc1ccccc1 {0, 1, 2}"), cores (.75, new ArrayList<>(), events));
        assertEquals(List.of("c1ccc(cc1)CCO {1, 2}"), cores (.5, new ArrayList<>(), events));
        // one of four: every input not inside another (B is inside C)
        assertEquals(3, cores (.25, new ArrayList<>(), events).size());

        // each input that holds a core carries its matched atoms, core atoms in order
        int[] atoms = (int[])inputs.get(3).getPropertyObject("mcs-" + mol ("CCC").toFormat("smiles:q"));
        assertEquals(3, atoms.length);
        assertTrue(inputs.get(3).getAtom(atoms[1]).isBoundTo(inputs.get(3).getAtom(atoms[0])));
    }

    @Test
    public void eventsAndFailure() throws Exception {
        List<Molecule> inputs = new ArrayList<>();
        List<PropertyChangeEvent> events = new ArrayList<>();
        cores (1., inputs, events);
        List<Object> processed = new ArrayList<>();
        for (PropertyChangeEvent e : events) {
            if (e.getPropertyName().equals("processing")) processed.add(e.getNewValue());
            else assertTrue(e.getNewValue() instanceof String);
        }
        assertEquals(inputs, processed);
        assertTrue(events.size() > inputs.size());

        MultiMCS empty = new MultiMCS ();
        assertFalse(empty.search());
        assertEquals(0, empty.getMaxCores().length);
    }

    @Test
    public void matchesAndAutomorphisms() throws Exception {
        assertEquals(12, VFLib2.automorphism(mol ("c1ccccc1")).findAll().length);
        int[][] identity = VFLib2.automorphism(mol ("NCCO")).findAll();
        assertArrayEquals(new int[][]{{0, 1, 2, 3}}, identity);
        assertEquals(12, VFLib2.subgraph(mol ("c1ccccc1"), mol ("Cc1ccccc1")).findAll().length);
        // bond types must agree: a Kekule ring is not the aromatic one
        assertNull(VFLib2.subgraph(mol ("C1=CC=CC=C1"), mol ("c1ccccc1")).findFirst());
        assertNull(VFLib2.subgraph(mol ("CCN"), mol ("CCO")).findFirst());
    }
}
