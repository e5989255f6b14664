/*
 * Builds an H2 schema from hcs.sql plus the fixed ROWS once per class, then gives each test a
 * fresh MolDevUtils rooted at a temporary image repository. The tests check JSON listings, plate,
 * site and wavelength lookups, image path building, statement closing and montage geometry. State
 * shared across tests: the class-wide temporary folder, the system property naming it (set before
 * any connection is opened), the static repo path and the connection field that MolDevUtils keeps
 * statically. createStore must run before setUp, and tearDown closes the connection after every
 * test.
 */
package gov.nih.ncgc.imaging;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import gov.nih.ncgc.util.OracleConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MolDevUtils on an image store (database HCS through the Oracle stand-in) with rows made here:
 * plate 1 (barcode BC1) with sites 10 and 11 at well 1,1 and site 12 at row 1, column 2, plate 2
 * marked for deletion, and TIFFs written at run time.
 */
public class MolDevUtilsTest {

    /**
     * A class rule, so the database files and the repo folder outlive single tests and are shared
     * by all of them; JUnit requires the field to be public static.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Plate 2 has 1 in its last column while plate 1 has 0. Job 7 names profile 5 and carries the
     * JSON plate "2", which is how the job listing reaches the name IXM2_B. Only source 1 has
     * image rows, so no FITC image exists.
     */
    static final String ROWS =
        "INSERT INTO plates VALUES (1, 'IXM1_A', 'first', DATE '2010-06-01', 'G1', 'BC1', 0),"
        + " (2, 'IXM2_B', 'second', DATE '2010-06-02', 'G2', 'BC2', 1);"
        + "INSERT INTO assays VALUES (3, 'Cell count', 'cc', 'T3', 'S3', 0);"
        + "INSERT INTO assay_profile VALUES (5, 'Cell count', 'cc');"
        + "INSERT INTO job_queue VALUES (7, 5, 'Done', '100', '{\"plate\":\"2\"}');"
        + "INSERT INTO MDCSTORE.SITE VALUES (10, 1, 1, 1), (11, 1, 1, 1), (12, 1, 2, 1);"
        + "INSERT INTO MDCSTORE.SERIES_INFO VALUES (1);"
        + "INSERT INTO MDCSTORE.IMAGE_SOURCE VALUES (1, 'DAPI'), (2, 'FITC');"
        + "INSERT INTO MDCSTORE.PLATE_IMAGES VALUES (100, 10, 1, 1), (101, 11, 1, 1), (102, 12, 1, 2);"
        + "INSERT INTO MDCSTORE.PLATE_IMAGE_DATA VALUES (100, 1, 'a.tif', 'a_t.tif'),"
        + " (101, 1, 'b.tif', 'b_t.tif'), (102, 1, 'c.tif', 'c_t.tif');"
        + "INSERT INTO MDCSTORE.FILE_LOCATION VALUES (1, 'srv', 'root', '\\p1\\d1');";
    /**
     * Set once in createStore and reused by every MolDevUtils built in setUp.
     */
    static String repo;
    MolDevUtils mdu;

    @BeforeClass
    public static void createStore() throws Exception {
        // Set before the first connection, so this connection and those MolDevUtils opens later
        // read the same folder.
        System.setProperty("oracle.standin.dir", tmp.getRoot().getPath());
        try (Connection conn = OracleConnection.connectToHcs();
             Reader sql = new FileReader("src/main/sql/hcs.sql")) {
            // The schema script runs first because ROWS inserts into the tables it creates.
            RunScript.execute(conn, sql);
            RunScript.execute(conn, new StringReader(ROWS));
        }
        // Created empty; only the montages test writes TIFFs into it.
        repo = tmp.newFolder("repo").getPath();
    }

    @Before
    public void setUp() {
        // Set again before each construction, so the value is this class's folder even if
        // something changed the property between tests.
        System.setProperty("oracle.standin.dir", tmp.getRoot().getPath());
        mdu = new MolDevUtils(repo);
    }

    @After
    public void tearDown() throws Exception {
        // Also closes the proxied connection that lookupsCloseTheirStatements installs in the
        // static field.
        mdu.closeConnection();
    }

    @Test
    public void jobStatusAsJson() throws Exception {
        JsonNode jobs = new ObjectMapper().readTree(mdu.getJobStatus());
        // Exactly one job row exists, and its plate and assay names come from joins with the
        // plates and assay_profile rows.
        assertEquals(1, jobs.size());
        assertEquals(7, jobs.get(0).get("jobId").asInt());
        assertEquals(5, jobs.get(0).get("assayProfileId").asInt());
        assertEquals("IXM2_B", jobs.get(0).get("plateName").asText());
        assertEquals("Cell count", jobs.get(0).get("assayName").asText());
        assertEquals("Done", jobs.get(0).get("status").asText());
    }

    @Test
    public void platesAsJson() throws Exception {
        JsonNode plates = new ObjectMapper().readTree(mdu.getPlates());
        // The flagged plate 2 still appears, so the listing does not filter on that column; plate
        // 1 comes first.
        assertEquals(2, plates.size());
        assertEquals(1, plates.get(0).get("plateId").asInt());
        assertEquals("IXM1_A", plates.get(0).get("plateName").asText());
        assertEquals("second", plates.get(1).get("plateDescription").asText());
        assertEquals("G2", plates.get(1).get("globalId").asText());
    }

    @Test
    public void assaysAsJson() throws Exception {
        JsonNode assay = new ObjectMapper().readTree(mdu.getAssays()).get(0);
        assertEquals(3, assay.get("assayId").asInt());
        assertEquals("cc", assay.get("settingsName").asText());
        assertEquals("S3", assay.get("shapeTableName").asText());
    }

    @Test
    public void plateIdByBarcodeOrName() throws Exception {
        assertEquals(1L, (long) mdu.getMXPlateId("BC1"));
        // A lower-case prefix of IXM2_B finds plate 2, yet plate 2's barcode BC2 yields -1, the
        // not-found value.
        assertEquals(2L, (long) mdu.getMXPlateId("ixm2"));
        assertEquals(-1L, (long) mdu.getMXPlateId("BC2"));
        assertEquals(-1L, (long) mdu.getMXPlateId("unknown"));
    }

    @Test
    public void siteIds() throws Exception {
        // Both sites at well 1,1 are returned in id order, by barcode here and by plate id on the
        // next line.
        assertEquals(Arrays.asList(10L, 11L), mdu.getSiteIds("BC1", 1, 1));
        assertEquals(Arrays.asList(12L), mdu.getSiteIds(1L, 1, 2));
        assertEquals(Collections.emptyList(), mdu.getSiteIds("unknown", 1, 1));
    }

    @Test
    public void wavelengths() throws Exception {
        List<String> wls = mdu.getWavelengths("IXM1_A");
        // Sorted first, since the test does not fix the order the lookup returns.
        Collections.sort(wls);
        assertEquals(Arrays.asList("DAPI", "FITC"), wls);
        // A known plate with no images gives an empty list, while an unknown name gives null.
        assertEquals(Collections.emptyList(), mdu.getWavelengths("IXM2_B"));
        assertNull(mdu.getWavelengths("unknown"));
    }

    @Test
    public void imagePathsUnderRepository() throws Exception {
        // The backslash path \p1\d1 of FILE_LOCATION is expected to become platform separators
        // under repo, with a trailing separator.
        String dir = repo + File.separator + "p1" + File.separator + "d1" + File.separator;
        // "dapi" matches the DAPI source regardless of case; site 11 is image 101, whose files are
        // b.tif and b_t.tif.
        MolDevImage image = mdu.getMolDevImage("BC1", 1, 1, "dapi", 11L);
        assertEquals(repo, image.getRepo());
        assertEquals(dir + "b.tif", image.getImagePath());
        assertEquals(dir + "b_t.tif", image.getThumbPath());
        // With no FITC row the image object is still returned, but its path is null.
        assertNull(mdu.getMolDevImage(1L, 1, 1, "FITC", 11L).getImagePath());
    }

    @Test
    public void lookupsCloseTheirStatements() throws Exception {
        // The shared connection, recording each statement made on it
        List<Statement> made = new ArrayList<>();
        Connection real = OracleConnection.connectToHcs();
        // The field is static, which is why set is called with a null target.
        Field conn = MolDevUtils.class.getDeclaredField("conn");
        conn.setAccessible(true);
        // The proxy forwards every call to the real connection and records each Statement
        // returned, whether created or prepared.
        conn.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
            (proxy, m, args) -> {
                Object r = m.invoke(real, args);
                if (r instanceof Statement) {
                    made.add((Statement) r);
                }
                return r;
            }));
        mdu.getMXPlateId("unknown");
        mdu.getMolDevImage(1L, 1, 1, "DAPI", 10L);
        // The two lookups are expected to create three statements between them, all closed by the
        // time they return.
        assertEquals(3, made.size());
        for (Statement st : made) {
            assertTrue(st.isClosed());
        }
    }

    @Test(expected = SQLException.class)
    public void imageOfUnknownPlate() throws Exception {
        // An unknown plate name makes the image lookup throw, rather than return null as
        // getImagePath does for a missing channel.
        mdu.getMolDevImage("unknown", 1, 1, "DAPI", 10L);
    }

    @Test
    public void montages() throws Exception {
        List<MolDevImage> images = new ArrayList<>();
        // Site 10 appears twice, so the third tile must match the first.
        for (long site : new long[]{10, 11, 10}) {
            MolDevImage image = mdu.getMolDevImage(1L, 1, 1, "DAPI", site);
            // Full images are 8x6 and thumbnails 4x3, both holding the gray ramp from write.
            write(image.getImagePath(), 8, 6);
            write(image.getThumbPath(), 4, 3);
            images.add(image);
        }
        // floor(sqrt(3)) = 1 column of three 8x6 images
        BufferedImage montage = mdu.getMontage(images);
        assertEquals(8, montage.getWidth());
        assertEquals(18, montage.getHeight());
        // the third tile repeats the first: dark at its first pixel, bright at its last
        assertEquals(0, montage.getRaster().getSample(0, 12, 0));
        // The written ramp ends at 7 + 5 * 8 = 47, so a value above 200 means the montage rescales
        // intensities rather than copying them.
        assertTrue(montage.getRaster().getSample(7, 5, 0) > 200);
        // (7, 17) is the last pixel of tile three, 12 + 5, which must equal the last pixel of tile
        // one.
        assertEquals(montage.getRaster().getSample(7, 5, 0), montage.getRaster().getSample(7, 17, 0));
        // floor(sqrt(4)) = 2 columns of 4x3 thumbnails
        images.add(images.get(1));
        BufferedImage thumbs = mdu.getThumbnailMontage(images);
        // Two columns of 4-wide thumbnails give 8; four images in two columns need two rows of 3,
        // which gives 6.
        assertEquals(8, thumbs.getWidth());
        assertEquals(6, thumbs.getHeight());
        // An empty list yields null from both montage methods rather than an empty image.
        assertNull(mdu.getMontage(new ArrayList<>()));
        assertNull(mdu.getThumbnailMontage(new ArrayList<>()));
    }

    /**
     * A gray ramp: pixel x,y holds x + y * width.
     */
    static void write(String path, int w, int h) throws Exception {
        // One 8-bit band; the largest ramp value written here is 8 * 6 - 1 = 47, so every sample
        // fits.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < w * h; i++) {
            image.getRaster().setSample(i % w, i / w, 0, i);
        }
        File file = new File(path);
        // The repo subfolders p1/d1 do not exist until the first image is written.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "tiff", file);
    }
}
