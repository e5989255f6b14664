/*
 * Exercises Jchemical, a molecule that loads and exports text through integer format codes and
 * supports property, fingerprint, aromaticity, editing, stereo, R-group and S-group operations.
 * The helper chem loads text with code 5, which detects the format. Many checks round-trip by
 * exporting with one code and reading the result back through chem or load. The run helper
 * captures System.out while a Runnable executes; JchemicalToolsTest reuses it.
 */
package gov.nih.ncgc.jchemical;

import static org.junit.Assert.*;

import gov.nih.ncgc.chemical.Chemical;
import gov.nih.ncgc.chemical.ChemicalAtom;
import gov.nih.ncgc.chemical.ChemicalBond;
import gov.nih.ncgc.jchemical.Jchemical.JchemicalAtom;
import gov.nih.ncgc.jchemical.Jchemical.JchemicalBond;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JchemicalTest {
    /** Loads SMILES, molfile or SD text (code 5: the format is told from the text). */
    static Jchemical chem(String data) throws Exception {
        Jchemical c = new Jchemical();
        c.load(data, 5);
        return c;
    }

    static JchemicalAtom atom(Jchemical c, int i) {
        // The cast exposes the Jchemical-specific atom methods; indexes follow the atom order of
        // the loaded text.
        return (JchemicalAtom) c.getAtomArray()[i];
    }

    static String run(Runnable main) {
        // Kept so the finally block can restore the real stream.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes every println reach buf before toString reads it.
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test public void mainFoldsTheThreeRepeatedComponentsIntoOneGroup() throws Exception {
        chem("CCO").getMol().clean(2, ""); // loads the layout code before main's timed clean2D
        String out = run(() -> {
            try {
                Jchemical.main(new String[0]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // main prints 1 on its first line before the SD text, so the reload below starts after the
        // first newline.
        assertEquals("1", out.lines().findFirst().get());
        // STY declares a MUL group, SMT gives it subscript 3, SPA gives it 14 atoms, and $$$$
        // closes the record.
        assertTrue(out, out.contains("M  STY  1   1 MUL") && out.contains("M  SMT   1 3")
                   && out.contains("M  SPA   1 14") && out.contains("$$$$"));
        Jchemical back = new Jchemical();
        back.load(out.substring(out.indexOf('\n') + 1), 2);
        Jchemical.JchemicalGroup g = (Jchemical.JchemicalGroup) back.getSGroups()[0];
        assertEquals(3, g.getMultiplier());
        // 42 = 3 * 14: the reloaded group holds the atoms of all three copies, while SPA listed
        // one copy.
        assertEquals(42, g.getAtomCount());
    }

    @Test public void loadAndExportCodes() throws Exception {
        Jchemical ala = new Jchemical();
        ala.load("C[C@H](N)C(=O)O", 0);
        // Code 0 is canonical SMILES, so the reordered writing on the next line exports the same
        // string.
        assertEquals("C[C@@H](C(=O)O)N", ala.export(0));
        assertEquals(ala.export(0), chem("OC(=O)[C@@H](N)C").export(0));
        assertEquals("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1", ala.export(3));
        assertEquals("QNAYBMKLOCPYGJ-REOHCLBHSA-N", ala.export(4));
        assertEquals(ala.export(4), ala.getSTDInchiKey());
        // Code 5 only detects formats on load; exporting with it gives null.
        assertNull(ala.export(5));
        ala.generateAtomMap();
        // Map numbers follow input atom order, so N gets 3 and the carboxyl carbon gets 4.
        assertEquals("[CH3:1][C@@H:2]([C:4](=[O:5])[OH:6])[NH2:3]", ala.export(7));
        // Gives the molecule 2D coordinates before the round trips through codes 1, 2 and 6.
        ala.getMol().clean(2, "");
        for (int code : new int[]{1, 2, 6}) {
            Jchemical back = new Jchemical();
            // Text exported with code 6 is read back with detection, code 5; the other two codes
            // read with themselves.
            back.load(ala.export(code), code == 6 ? 5 : code);
            assertEquals(ala.export(0), back.export(0));
        }
        assertTrue(ala.export(2).endsWith("$$$$\n"));
        // the reader takes no one-letter peptide sequence: the text is refused, the molecule kept
        try {
            ala.load("ACDEFGHIK", 0);
            fail();
        } catch (Exception e) {
            // Alanine's six heavy atoms (three C, one N, two O) remain after the failed load.
            assertEquals(6, ala.getAtomArray().length);
        }
    }

    @Test public void propertiesAndFingerprint() throws Exception {
        Jchemical c = chem("c1ccccc1CO");
        assertTrue(c.setProperty("ID", "7") && c.setProperty("NOTE", ""));
        // An empty value is stored as a single space.
        assertEquals(" ", c.getProperty("NOTE"));
        // Property names keep insertion order.
        assertEquals(Arrays.asList("ID", "NOTE"), new ArrayList<String>(c.getPropertyList()));
        assertEquals(2, c.getPropertyCount());
        // ID survives an SD export and reload.
        assertEquals("7", chem(c.export(2)).getProperty("ID"));
        assertEquals("C7H8O", c.molFormula());
        assertEquals(108.14, c.molWeight(), 0.01);

        int[] fp = c.fingerprint(1024);
        // 1024 bits packed 32 per int gives 32 ints.
        assertEquals(32, fp.length);
        StringBuilder hex = new StringBuilder();
        for (int v : fp) {
            hex.append(Integer.toHexString(v));
        }
        // The hash is String.hashCode of the unpadded hex of each int, joined together and printed
        // in hex again.
        assertEquals(Integer.toHexString(hex.toString().hashCode()), c.fingerprint_hash(1024));
        // Two writings of benzyl alcohol hash alike, so the hash depends on structure rather than
        // text; swapping O for N changes it.
        assertEquals(c.fingerprint_hash(1024), chem("OCc1ccccc1").fingerprint_hash(1024));
        assertNotEquals(c.fingerprint_hash(1024), chem("c1ccccc1CN").fingerprint_hash(1024));
        // The test expects the two-argument form to match explicit arguments 2 and 6.
        assertArrayEquals(fp, c.fingerprint(1024, 2, 6));
    }

    @Test public void aromatizeDearomatizeAndComponents() throws Exception {
        Jchemical c = chem("C1=CC=CC=C1O");
        assertTrue(c.aromatize());
        // The six ring bonds become type 4 while the C–O bond stays 1; dearomatize restores
        // alternating 2 and 1.
        assertEquals("4444441", bondTypes(c));
        assertEquals("c1ccc(cc1)O", c.export(0));
        assertTrue(c.dearomatize());
        assertEquals("2121211", bondTypes(c));
        Jchemical h = chem("[H]C([H])([H])O");
        assertTrue(h.removeHydrogens());
        // The three explicit hydrogens go, leaving methanol.
        assertEquals("CO", h.export(0));

        List<Chemical> parts = chem("CCO.c1ccccc1").getComponents();
        // Components split at the dot and keep input order.
        assertEquals(2, parts.size());
        assertEquals("CCO", parts.get(0).export(0));
        assertEquals("c1ccccc1", parts.get(1).export(0));
    }

    static String bondTypes(Jchemical c) {
        String s = "";
        for (ChemicalBond b : c.getBondArray()) {
            // Each type is a single digit, so the string holds one character per bond in bond
            // order.
            s += ((JchemicalBond) b).getType();
        }
        return s;
    }

    @Test public void addsAndRemovesAtomsAndBondsAndMapsAtoms() throws Exception {
        Jchemical c = new Jchemical();
        ChemicalAtom a = c.addAtom("C"), b = c.addAtom("C"), o = c.addAtom("O");
        c.addBond(a, b, 1);
        // The four-argument form also returns the bond, which later shows up second in b's bond
        // list.
        ChemicalBond bo = c.addBond(b, o, 2, 0);
        assertEquals("CC=O", c.export(0));
        assertEquals(2, b.getNeighbors().length);
        assertEquals(bo, b.getBonds()[1]);
        assertEquals(o, b.getNeighbors()[1]);

        c.generateAtomMap();
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Integer>(c.getAtomMap().values()));
        // The bond prints the map numbers of its atoms, b = 2 and o = 3, from generateAtomMap.
        assertEquals("2-3", bo.toString());
        c.getMol().clean(2, "");
        float[] xy = o.getCoords();
        c.doClean();
        // After clean, doClean is expected to leave oxygen's coordinates exactly where they were.
        assertArrayEquals(xy, c.getAtomArray()[2].getCoords(), 0);

        // The bond to oxygen is removed before oxygen itself, leaving ethane.
        c.removeBond(c.getBondArray()[1]);
        c.removeAtom(c.getAtomArray()[2]);
        assertEquals("CC", c.export(0));
        assertTrue(atom(chem("C1CC1C"), 0).isRingAtom());
        assertFalse(atom(chem("C1CC1C"), 3).isRingAtom());
    }

    @Test public void stereoAndParity() throws Exception {
        // @ gives 2, @@ gives 1 and an unmarked center gives 3.
        assertEquals(2, atom(chem("C[C@H](N)C(=O)O"), 1).getStereo());
        assertEquals(1, atom(chem("C[C@@H](N)C(=O)O"), 1).getStereo());
        assertEquals(3, atom(chem("CC(N)C(=O)O"), 1).getStereo());
        assertEquals(1, atom(chem("C[P@@](=O)(CC)c1ccccc1"), 1).getStereo());
        assertEquals(0, atom(chem("C[P@@](=O)(O)OCC"), 1).getStereo()); // two terminal oxygens

        Jchemical c = chem("CC(N)O");
        atom(c, 1).setParity(2);
        assertEquals(2, atom(c, 1).getParity());
        // Parity 2 survives a molfile export (code 1) and reload.
        assertEquals(2, atom(chem(c.export(1)), 1).getParity());

        JchemicalBond b = (JchemicalBond) c.getBondArray()[1];
        b.setStereo(6);
        assertEquals(6, b.getStereo());
        b.setStereo(1);
        assertEquals(1, b.getStereo());
        // Bond stereo 1 also survives the molfile round trip.
        assertEquals(1, ((JchemicalBond) chem(c.export(1)).getBondArray()[1]).getStereo());
    }

    @Test public void rgroupsAliasesAndSgroups() throws Exception {
        Jchemical c = chem("c1ccccc1CCO");
        // Atom 8 is the hydroxyl O after six ring atoms and two CH2 carbons.
        JchemicalAtom r = atom(c, 8);
        r.setRgroupIndex(2);
        assertTrue(r.isRgroupAtom());
        assertEquals(2, r.getRgroupIndex());
        // Setting an R-group index sets alias _R2 and makes the atom a query atom; index 0 clears
        // the R-group.
        assertEquals("_R2", r.getAlias());
        assertTrue(r.isQueryAtom());
        r.setRgroupIndex(0);
        assertFalse(r.isRgroupAtom());
        atom(c, 7).setAlias("CH2");
        assertEquals("CH2", atom(c, 7).getAlias());
        // An atom with no alias set reports its element symbol.
        assertEquals("C", atom(c, 6).getAlias());

        // Coordinates are needed for the bracket checks below.
        c.getMol().clean(2, "");
        Jchemical.JchemicalGroup g = (Jchemical.JchemicalGroup) c.makeChemicalGroup(1);
        g.addAtom(c.getAtomArray()[6]);
        g.addAtom(c.getAtomArray()[7]);
        g.setMultiplier(2);
        c.addSGroup(g);
        assertEquals(1, c.getSGroupCount());
        Jchemical.JchemicalGroup joined = (Jchemical.JchemicalGroup) c.getSGroups()[0];
        // Multiplier 2 shows as subscript "2".
        assertEquals("2", joined.getSubScript());
        assertEquals(2, joined.getAtomCount());
        List<ChemicalAtom> out = Arrays.asList(g.getOutsideNeighbors());
        assertEquals(2, out.size());
        // The group's outside neighbors are ring atom 5 and oxygen 8, the atoms bonded to the two
        // grouped carbons.
        assertTrue(out.contains(c.getAtomArray()[5]) && out.contains(c.getAtomArray()[8]));
        float[] p = c.getAtomArray()[6].getCoords(), q = c.getAtomArray()[7].getCoords();
        float[] br = g.getBracketCoordinates();
        // Each bracket bound lies 0.5 beyond the group's coordinate extremes: index 0 is min x, 3
        // is max y, 4 is max x.
        assertEquals(Math.min(p[0], q[0]) - 0.5f, br[0], 1e-5);
        assertEquals(Math.max(p[1], q[1]) + 0.5f, br[3], 1e-5);
        assertEquals(Math.max(p[0], q[0]) + 0.5f, br[4], 1e-5);
        assertEquals(2, ((Jchemical.JchemicalGroup) chem(c.export(2)).getSGroups()[0]).getMultiplier());
    }
}
