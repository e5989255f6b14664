/*
 * Checks MolAromatizer and ChemUtil ring systems. main reads a SMILES file and prints, to standard
 * output, the molecules whose aromatized forms differ by method, as tab-separated lines of SMILES,
 * name and method. aromatize refuses an aromatic input that has no Kekulé form. getRingSystems
 * groups the atoms of rings joined through a shared bond.
 */
package gov.nih.ncgc.util;

import static org.junit.Assert.*;

import chemaxon.formats.MolImporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MolAromatizerTest {
    @Test public void mainPrintsTheMoleculesAromatizedOtherwise () throws Exception {
        File f = File.createTempFile("arom", ".smi");
        f.deleteOnExit();
        // pyrrole's NH gives no pi pair without lone pair atoms, nor a pi bond for the basic
        // aromatization; the others agree
        Files.writeString(f.toPath(), "c1ccccc1 benzene\nc1ccc2ccccc2c1 naphthalene\n"
                          + "c1ccccc1-c1ccccc1 biphenyl\nc1cc[nH]c1 pyrrole\n");
        // Standard output is swapped for a buffer so main's lines can be compared, and restored in
        // finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            MolAromatizer.main(new String[] {f.getPath()});
        }
        finally {
            System.setOut(out);
        }
        // Only pyrrole is printed, one line per method (New, GENERAL, BASIC); molecules where all
        // methods agree produce no output.
        assertEquals(Arrays.asList("C1=CNC=C1\tpyrrole\tNew", "c1cc[nH]c1\tpyrrole\tGENERAL",
                                   "C=1C=CNC1\tpyrrole\tBASIC"),
                     Arrays.asList(bytes.toString().split("\\R")));
    }

    @Test public void anAromaticInputWithoutKekuleFormThrows () throws Exception {
        IllegalArgumentException e = assertThrows
            (IllegalArgumentException.class,
             () -> new MolAromatizer().aromatize(MolImporter.importMol("c1cccc1")));
        assertEquals("Input molecule can't be kekulized", e.getMessage());
    }

    /**
     * Sizes are the atom counts of each ring system, sorted ascending.
     */
    static int[] sizes (String smiles) throws Exception {
        return Arrays.stream(ChemUtil.getRingSystems(MolImporter.importMol(smiles)))
            .mapToInt(s -> s.length).sorted().toArray();
    }

    @Test public void ringSystemsJoinRingsThatShareABond () throws Exception {
        // Naphthalene's rings share a bond and give one system of 10 atoms, and biphenyl's bond
        // between rings keeps them as two of 6. The spiro compound shares only an atom, giving 5
        // and 6, and anthracene gives 14.
        assertArrayEquals(new int[] {10}, sizes("c1ccc2ccccc2c1"));
        assertArrayEquals(new int[] {6, 6}, sizes("c1ccccc1-c1ccccc1"));
        assertArrayEquals(new int[] {5, 6}, sizes("C1CCC2(C1)CCCCC2"));
        assertArrayEquals(new int[] {14}, sizes("c1ccc2cc3ccccc3cc2c1"));
    }
}
