/*
 * Drives DataLoader over fixture files from /plates for 2-row by 3-column plates, with the reader
 * type chosen by name (envision, incell or acumen). Checks the parsed metadata, layers and values
 * of each PlateData subclass, control and background flags, error messages, the file-list argument
 * and PlateMap shape checks. The read helper builds a new loader per call and fixes the plate
 * size.
 */
package gov.nih.ncgc.rnai.data;

import static org.junit.Assert.*;

import gov.nih.ncgc.rnai.RnaiException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataLoaderReadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String path(String name) throws Exception {
        return new File(DataLoaderReadTest.class.getResource("/plates/" + name).toURI()).getPath();
    }

    static List<PlateData> read(String type, String[] files, String[] controls, String[] backgrounds,
                                boolean useFilename) throws IOException {
        DataLoader loader = new DataLoader();
        loader.setReaderType(type);
        // The 2 and 3 match the fixtures' two rows of three values.
        return loader.readPlateData(files, controls, backgrounds, 2, 3, useFilename);
    }

    @Test
    public void readsEnvisionExport() throws Exception {
        String f = path("ENV001.csv");
        // Passing the same file as a control file marks the plate as a control.
        List<PlateData> plates = read("envision", new String[]{f}, new String[]{f}, null, false);
        EnvisionPlateData p = (EnvisionPlateData) plates.get(0);
        assertEquals("ENV001", p.getPlateId().getBarcode());
        assertEquals(1, p.getPlateNumber());
        assertEquals(23.1, p.getChamberTempStart(), 1e-9);
        assertEquals(21.2, p.getAmbientEnd(), 1e-9);
        Calendar c = Calendar.getInstance();
        c.setTime(p.getMeasureDate());
        assertEquals(2009, c.get(Calendar.YEAR));
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
        // the N/A plate is skipped: a "Results for" layer and an unlabelled layer remain
        assertEquals(2, p.getNumLayer());
        assertArrayEquals(new Double[]{4., 5., 0.}, p.getData(0)[1]);
        assertArrayEquals(new Double[]{10., 11., 12.}, p.getData(1)[1]);
        // Layer 1's background is expected to be 7.5.
        assertEquals(7.5, p.getBackground(1), 1e-9);
        assertTrue(p.isControlPlate());
        assertFalse(p.isBackgroundPlate());
        assertEquals(f, p.getSourceFileName());

        // With useFilename true the barcode is still ENV001, and listing the file as background
        // sets the background flag instead.
        p = (EnvisionPlateData) read("envision", new String[]{f}, null, new String[]{f}, true).get(0);
        assertEquals("ENV001", p.getPlateId().getBarcode());
        assertFalse(p.isControlPlate());
        assertTrue(p.isBackgroundPlate());

        // an unlabelled layer introduced by a line of commas only
        File g = tmp.newFile("ENV002.csv");
        // Copies lines at indices 7 to 9 of ENV001.csv, then appends a comma-only line and two
        // data rows.
        List<String> lines = new ArrayList<>(Files.readAllLines(new File(f).toPath()).subList(7, 10));
        lines.addAll(Arrays.asList(",,,,,,,,,,,,,,,,,,,,,,,,", "1,2,3", "4,5,6"));
        Files.write(g.toPath(), lines);
        p = (EnvisionPlateData) read("envision", new String[]{g.getPath()}, null, null, false).get(0);
        assertEquals(1, p.getNumLayer());
        assertArrayEquals(new Double[]{4., 5., 6.}, p.getData(0)[1]);
    }

    @Test
    public void readsIncellExport() throws Exception {
        IncellPlateData p = (IncellPlateData) read("incell", new String[]{path("INC001.csv")}, null, null, true).get(0);
        assertEquals("INC001", p.getPlateId().getBarcode());
        assertEquals("Proto-A", p.getAquisitionProtocol());
        assertEquals("/data/stacks/INC001", p.getImageStackPath());
        assertArrayEquals(new String[]{"Cell1.Area", "Cell1.Intensity", "Nuclei.Count"}, p.getLayerNames());
        Calendar c = Calendar.getInstance();
        c.setTime(p.getMeasureDate());
        assertEquals(22, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(5, c.get(Calendar.MINUTE));
        assertEquals(3, p.getNumLayer());
        assertEquals(15., p.getData(0)[1][2], 0);
        assertEquals(0.6, p.getData(1)[0][1], 1e-9);
        // A missing value reads as NaN.
        assertTrue(Double.isNaN(p.getData(2)[0][1]));
    }

    @Test
    public void readsAcumenExportWithFileNameBarcode() throws Exception {
        AcumenPlateData p = (AcumenPlateData) read("acumen", new String[]{path("ACU001.plate.csv")}, null, null, false).get(0);
        // The barcode is taken from the file name even with useFilename false.
        assertEquals("ACU001", p.getPlateId().getBarcode());
        assertArrayEquals(new String[]{"Cells", "Area"}, p.getLayerNames());
        assertEquals(2, p.getNumLayer());
        assertArrayEquals(new Double[]{10., Double.NaN, 30.}, p.getData(0)[0]);
        assertTrue(Double.isNaN(p.getData(1)[0][2]));
        assertTrue(Double.isNaN(p.getData(1)[1][1]));
        assertEquals(6.5, p.getData(1)[1][2], 0);
        assertNotNull(p.getMeasureDate());
        // No background is recorded for acumen layers.
        assertNull(p.getBackground(0));
    }

    @Test
    public void unreadableFileIsNamed() throws Exception {
        // The file is never created, so reading it fails.
        String missing = new File(tmp.getRoot(), "nope.csv").getPath();
        try {
            read("envision", new String[]{missing}, null, null, false);
            fail();
        } catch (IOException e) {
            // The message names the path that failed.
            assertEquals("IO error for " + missing, e.getMessage());
        }
    }

    @Test
    public void dataFileArgumentIsFolderOrList() throws Exception {
        DataLoader loader = new DataLoader();
        File a = tmp.newFile("a.csv"), b = tmp.newFile("b.csv");
        String[] files = loader.processDataFileNameArgument(tmp.getRoot().getPath());
        Arrays.sort(files);
        // A folder yields its files as absolute paths in no fixed order, so the result is sorted
        // first.
        assertArrayEquals(new String[]{a.getAbsolutePath(), b.getAbsolutePath()}, files);
        assertArrayEquals(new String[]{b.getAbsolutePath(), a.getAbsolutePath()},
                          loader.processDataFileNameArgument(b.getPath() + "," + a.getPath()));
        try {
            // The space after the comma is not trimmed, so the second entry is refused.
            loader.processDataFileNameArgument(a.getPath() + ", " + b.getPath());
            fail();
        } catch (RnaiException e) {
            assertEquals("File does not exist: b.csv", e.getMessage());
        }
    }

    @Test
    public void plateMapChecksItsShape() throws Exception {
        PlateMap map = new PlateMap(2, 3);
        map.readFromFile(path("map.csv"));
        assertArrayEquals(new String[]{"p", "x", "x"}, map.getMap()[1]);
        for (String bad : new String[]{"map-short.csv", "map-bad.csv"}) {
            try {
                new PlateMap(2, 3).readFromFile(path(bad));
                // Both a short map and a malformed one must be refused.
                fail(bad);
            } catch (RnaiException e) {
                // expected
            }
        }
        String[][] m = {{"x", "x", "x"}, {"n", "n", "n"}};
        map.setMap(m);
        m[0][0] = "p";
        // Changing the caller's array afterwards leaves the stored map unchanged.
        assertEquals("x", map.getMap()[0][0]);
        try {
            // A single row does not fit a 2x3 map and is refused.
            map.setMap(new String[][]{{"x", "x", "x"}});
            fail();
        } catch (RnaiException e) {
            assertEquals("Supplied map data does not match specification", e.getMessage());
        }
    }
}
