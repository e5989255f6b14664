/*
 * Covers warehouse tables that are filled without loading plates, or on top of the example screen.
 * Each test starts from a new warehouse holding the schema and the example library, and the tests
 * share one DBUtils. Some tests create a bare protocol through protocol(); others load the full
 * screen or insert rows directly with Warehouse.exec, then check the DBUtils readers and writers.
 * Names carry a rec- prefix. probeDatabase also fills a second database before DBUtils queries it.
 */
package gov.nih.ncgc.rnai.data;

import static org.junit.Assert.*;

import gov.nih.ncgc.imaging.ImageUtilTest;
import gov.nih.ncgc.rnai.User;
import gov.nih.ncgc.rnai.apps.viewer.SelectionInfo;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import oracle.sql.CLOB;
import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Warehouse records beyond plates: users, selections, notes, attachments, project metadata,
 * follow-up curves and gene annotations.
 */
public class WarehouseRecordsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Connection conn;
    DBUtils db;

    @Before
    public void setUp() throws Exception {
        conn = Warehouse.createWithLibrary(tmp.getRoot());
        db = new DBUtils(conn);
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    /**
     * Creates an assay protocol with no plates and returns its new id, which the permission and
     * note tests need.
     */
    private int protocol(String name, String project) throws SQLException {
        DataLoader loader = new DataLoader();
        loader.setConnection(conn);
        return loader.loadAssayProtocol("CTG", name, null, project);
    }

    @Test
    public void usersAndPermissions() throws Exception {
        // Two protocols go in project RecTox and one in RecKin, so project lists can be told apart
        // by user.
        int a = protocol("rec-user-a", "RecTox"), b = protocol("rec-user-b", "RecTox"), c = protocol("rec-user-c", "RecKin");
        // The superuser gets no password and no protocol list; bob may read only protocols a and
        // b.
        db.writeUser(new User("rec-root", "rw", true, null), null);
        db.writeUser(new User("rec-bob", "r", false, Arrays.asList(a, b)), "pw");
        // User type is 0 for a superuser, 1 for an ordinary user and -1 for an unknown name.
        assertEquals(0, db.getUserType("rec-root"));
        assertEquals(1, db.getUserType("rec-bob"));
        assertEquals(-1, db.getUserType("rec-nobody"));
        assertTrue(db.getUser("rec-root").isSuperUser());
        User bob = db.getUser("rec-bob");
        assertFalse(bob.isSuperUser());
        assertEquals("r", bob.getPermissions());
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(bob.getProtocolIds()));
        // A superuser sees every protocol, an ordinary user only the assigned ones, in name order.
        assertEquals(Arrays.asList("rec-user-a", "rec-user-b", "rec-user-c"), db.getProtocolNames("rec-root"));
        assertEquals(Arrays.asList("rec-user-a", "rec-user-b"), db.getProtocolNames("rec-bob"));
        assertEquals(Arrays.asList("RecKin", "RecTox"), db.getProjects("rec-root"));
        assertEquals(Arrays.asList("RecTox"), db.getProjects("rec-bob"));
        // An unknown user gets an empty project list here, while getUser for the same name throws
        // SQLException.
        assertEquals(Arrays.asList(), db.getProjects("rec-nobody"));

        bob.setProtocolIds(Arrays.asList(b, c));
        // updateUserAssays replaces the stored list: a is dropped and c added, so bob now sees
        // RecKin too.
        db.updateUserAssays(bob);
        assertEquals(Arrays.asList("rec-user-b", "rec-user-c"), db.getProtocolNames("rec-bob"));
        assertEquals(Arrays.asList("RecKin", "RecTox"), db.getProjects("rec-bob"));
        assertEquals(Arrays.asList("rec-user-b"), db.getProtocolNamesByProject("RecTox", "rec-bob"));
        // A null user lists every protocol of the project; bob sees only his assigned one.
        assertEquals(Arrays.asList("rec-user-a", "rec-user-b"), db.getProtocolNamesByProject("RecTox", null));
        try {
            db.getUser("rec-nobody");
            fail();
        } catch (SQLException e) {
            // no permissions row
        }
    }

    @Test
    public void selections() throws Exception {
        // Selection rows are inserted directly. "hits" gets one detail row and "empty" gets none.
        String p = "rec-selections", info = "insert into selection_info (serial, selection_name, protocol_name, layer_index, type_index) values (?, ?, ?, ?, ?)";
        Warehouse.exec(conn, info, 1, "hits", p, 0, 22);
        Warehouse.exec(conn, info, 2, "empty", p, 1, 0);
        Warehouse.exec(conn, "insert into selection (serial, plate_id, row_idx, col_idx) values (?, ?, ?, ?)", 1, "QD003674", 5, 7);
        assertEquals(Arrays.asList("hits", "empty"), db.getSelectionNames(p));
        // The result is the count of selections updated: 1 for an existing name, 0 for an unknown
        // one.
        assertEquals(1, db.setSelectionStatus("hits", p, true));
        assertEquals(0, db.setSelectionStatus("none", p, true));
        List<SelectionInfo> infos = db.getSelections(p);
        assertEquals("hits", infos.get(0).getSelectionName());
        assertTrue(infos.get(0).isDefaultSelection());
        assertFalse(infos.get(1).isDefaultSelection());
        HitSelection hit = db.getHitSelections(p, "hits").get(0);
        assertEquals("QD003674 5 7", hit.getPlateId() + " " + hit.getRow() + " " + hit.getCol());

        // Deleting "hits" removes both its name and its detail rows.
        assertTrue(db.deleteSelection("hits", p));
        assertEquals(Arrays.asList("empty"), db.getSelectionNames(p));
        assertEquals(0, db.getHitSelections(p, "hits").size());
        try {
            // A selection with no detail rows makes delete throw this message, and its name row
            // still remains afterwards.
            db.deleteSelection("empty", p);
            fail();
        } catch (SQLException e) {
            assertEquals("Error in deleting selection details", e.getMessage());
        }
        assertEquals(Arrays.asList("empty"), db.getSelectionNames(p));
    }

    @Test
    public void notes() throws Exception {
        String p = "rec-notes";
        protocol(p, "RecTox");
        // A protocol without notes reads back as an empty string, not null.
        assertEquals("", db.getAssayNotes(p));
        db.writeNotes(p, "first");
        // Each write replaces the previous notes; a newline and a non-ASCII character come back
        // unchanged.
        db.writeNotes(p, "second\nnaïve");
        assertEquals("second\nnaïve", db.getAssayNotes(p));
        db.writeVendorNotes("kinome", "library");
        db.writeVendorNotes("kinome", "checked");
        assertEquals("checked", db.getVendorNotes("kinome"));
        assertEquals("", db.getVendorNotes("rec-none"));
        // getClob wraps the text in an oracle.sql.CLOB; getSubString counts from 1, so (1, 4) is
        // the whole word, and null text gives null.
        Clob clob = DBUtils.getClob(conn, "text");
        assertTrue(clob instanceof CLOB);
        assertEquals("text", clob.getSubString(1, 4));
        assertNull(DBUtils.getClob(conn, null));
    }

    @Test
    public void attachments() throws Exception {
        String p = "rec-attach";
        protocol(p, "RecTox");
        byte[] bytes = new byte[20000];
        // A fixed seed makes the 20000 attachment bytes the same on every run.
        new Random(1).nextBytes(bytes);
        File file = tmp.newFile("rec-attachment.bin");
        Files.write(file.toPath(), bytes);
        Object[] row = db.insertAttachment(p, file.getPath(), "application/octet-stream");
        assertEquals(0, ImageUtilTest.handles(file));
        // Index 2 of the returned row is the bare file name and index 0 the attachment id; the
        // listing returns an identical row.
        assertEquals("rec-attachment.bin", row[2]);
        assertNotNull(row[5]);
        List<Object[]> entries = db.getAttachmentEntries(p);
        assertEquals(1, entries.size());
        assertArrayEquals(row, entries.get(0));

        int attid = ((Number) row[0]).intValue();
        File named = new File(tmp.getRoot(), "copy.bin");
        // The attachment is written to the given path, whose absolute form is returned, byte for
        // byte equal to the source.
        assertEquals(named.getAbsolutePath(), db.saveAttachmentEntry(attid, named.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(named.toPath()));
        assertEquals(0, ImageUtilTest.handles(named));
        // With a null target the stored file name is used in the working directory; the finally
        // block removes it even when an assertion fails.
        File stored = new File("rec-attachment.bin");
        try {
            assertEquals(stored.getAbsolutePath(), db.saveAttachmentEntry(attid, null));
            assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
        } finally {
            stored.delete();
        }
        assertTrue(db.removeAttachmentEntry(attid));
        // Removal reports true once and false after the entry is gone.
        assertFalse(db.removeAttachmentEntry(attid));
        assertEquals(0, db.getAttachmentEntries(p).size());
        // For an id that no longer exists, the target name is returned unchanged.
        assertEquals("rec-none", db.saveAttachmentEntry(attid, "rec-none"));
        try {
            // An unknown protocol name surfaces as NumberFormatException.
            db.insertAttachment("rec-unknown", file.getPath(), "text/plain");
            fail();
        } catch (NumberFormatException e) {
            // unknown protocol
        }
    }

    @Test
    public void statisticsKeepExcludedPlates() throws Exception {
        String p = "rec-stats";
        Warehouse.loadScreen(p, "Replicate 1");
        Warehouse.exec(conn, "update plate_info set exclude = ? where protocol_name = ? and plate_id = ?", "y", p, "QD003674");
        // With the sample plate excluded, statistics without excluded plates are null, and with
        // them they list that plate.
        assertNull(db.getStatistics(p, false));
        Object[][] stats = db.getStatistics(p, true);
        assertEquals(1, stats.length);
        assertEquals("QD003674", stats[0][1]);
    }

    @Test
    public void projectMetaData() throws Exception {
        String p = "rec-meta";
        protocol(p, "RecMeta");
        ProjectMetaData pmd = new ProjectMetaData();
        pmd.setName("RecMeta");
        pmd.setTitle("Kinase screen");
        pmd.setPi("A. Smith");
        pmd.setDescription("first");
        db.setProjectMetaData(pmd);
        pmd.setTitle("Kinome screen");
        pmd.setDescription("second");
        // The second write replaces title and description of the same project.
        db.setProjectMetaData(pmd);
        // Lookups by project and by protocol must give the same record; an unknown project yields
        // an object with a null title, not null.
        for (ProjectMetaData read : Arrays.asList(db.getProjectMetaDataByProject("RecMeta"), db.getProjectMetaDataByProtocol(p))) {
            assertEquals("RecMeta|Kinome screen|A. Smith|second",
                         read.getName() + "|" + read.getTitle() + "|" + read.getPi() + "|" + read.getDescription());
        }
        assertNull(db.getProjectMetaDataByProject("RecNone").getTitle());
    }

    @Test
    public void followUpScreen() throws Exception {
        String p = "rec-followup";
        Warehouse.loadScreen(p, "Replicate 1");
        // Marking the sample plate with description "followup" makes it a follow-up plate for the
        // calls below.
        Warehouse.exec(conn, "update plate_info set description = ? where protocol_name = ? and plate_id = ?", "followup", p, "QD003674");
        DataLoader loader = new DataLoader();
        loader.setConnection(conn);
        // Two plate concentrations in series S1 are stored; they read back sorted ascending as
        // 0.5, 2.5.
        assertEquals(2, loader.loadFollowupPlateConcentrations(Arrays.asList(new Object[]{"QD003674", "S1", 2.5f},
                                                                             new Object[]{"QD003675", "S1", 0.5f}), p));
        assertArrayEquals(new Double[]{0.5, 2.5}, db.getFollowUpConcentrations("S1", p));

        double[][] control = db.getPlateData(p, "QD003675", 0, 0, "Replicate 1");
        double[][] sample = db.getPlateData(p, "QD003674", 0, 0, "Replicate 1");
        // Both plates are returned here, control first and then sample, each equal to its
        // single-plate data.
        List<double[][]> data = db.getPlateData(p, 0, 0, true);
        assertEquals(2, data.size());
        assertArrayEquals(control, data.get(0));
        assertArrayEquals(sample, data.get(1));
        List<PlateData> detailed = db.getDetailedPlateData(p, 0, 0, true, true, null);
        assertEquals(2, detailed.size());
        assertEquals("QD003675", detailed.get(0).getPlateId().getBarcode());
        assertEquals(sample[7][11], detailed.get(1).getData(0)[7][11], 0);

        String curve = "insert into follow_pivot (protocol_name, plate_series, ncgcidr, symbol, seq, row_idx, npoint, ac50, resp0, resp1, cclass) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // One control row with ac50 2.0 in S1, AKT1 in S1, and BRAF alone in S2.
        Warehouse.exec(conn, curve, p, "S1", null, "control", null, null, 0, 2.0, null, null, null);
        Warehouse.exec(conn, curve, p, "S1", 1001, "AKT1", "GCAU", 2, 2, 0.5, 10.0, 90.0, 1);
        Warehouse.exec(conn, curve, p, "S2", 1002, "BRAF", "GCUA", 3, 1, 1.0, 40.0, null, 4);
        List<FollowUpData> fu = db.getFollowUpData(p);
        // Only AKT1 and BRAF are returned; the row whose symbol is "control" is left out.
        assertEquals(2, fu.size());
        FollowUpData akt1 = fu.get(0);
        // Gene id 207 and vendor id S0001 are not in the inserted row, so they are read from the
        // loaded library.
        assertEquals("AKT1 207 S0001 1", akt1.getSymbol() + " " + akt1.getGeneid() + " " + akt1.getVendorId() + " " + akt1.getCurveClass());
        // Responses keep only non-null values: 10 and 90 for AKT1, just 40 for BRAF.
        assertArrayEquals(new double[]{10, 90}, akt1.getResp(), 0);
        // 4.0 equals the S1 control's ac50 of 2.0 over AKT1's 0.5. BRAF's series S2 has no control
        // row, and its fold change is -1.
        assertEquals(4.0, akt1.getFoldChange(), 0);
        assertArrayEquals(new double[]{40}, fu.get(1).getResp(), 0);
        assertEquals(-1.0, fu.get(1).getFoldChange(), 0);
    }

    @Test
    public void geneAnnotations() throws Exception {
        // One symbol contains a quote, so the lookup must keep working when the symbol holds a
        // quote character.
        Warehouse.exec(conn, "insert into gene_literature_novelty (symbol, novelty_score) values (?, ?), (?, ?)", "AKT1", 3, "O'NE", 7);
        Map<String, Integer> scores = Map.of("AKT1", 3, "O'NE", 7);
        String[] few = {"AKT1", "O'NE", "NONE"};
        // Only symbols with a score appear in the map; NONE is absent and the input array is left
        // unchanged.
        assertEquals(scores, db.getLiteratureNovelty(few));
        assertArrayEquals(new String[]{"AKT1", "O'NE", "NONE"}, few);
        // A long list with a null inside still returns just the two known scores.
        String[] many = new String[1200];
        for (int i = 0; i < many.length; i++) {
            many[i] = "G" + i;
        }
        many[0] = "AKT1";
        many[700] = null;
        many[1199] = "O'NE";
        assertEquals(scores, db.getLiteratureNovelty(many));

        Warehouse.exec(conn, "insert into ncgc_sample (sample_id, smiles_can) values (?, ?)", "NCGC-1", "CCO");
        // Unknown sample ids are dropped, so one id in and one out gives a single SMILES.
        assertArrayEquals(new String[]{"CCO"}, db.getSmilesBySampleId(new String[]{"NCGC-1", "NCGC-9"}));

        Object[][] wells = db.getWellInformation("QD003674", "kinome");
        Object[] a1 = Arrays.stream(wells).filter(w -> w[0].equals(1) && w[1].equals(2)).findFirst().get();
        // Each row holds row, column, gene, sequence, then three ids as strings; an unknown vendor
        // gives no rows.
        assertArrayEquals(new Object[]{1, 2, "AKT1", "GCAUGCAUGCAUGCAUGC1", "1001", "S0001", "207"}, a1);
        assertEquals(0, db.getWellInformation("QD003674", "rec-none").length);
    }

    @Test
    public void probeDatabase() throws Exception {
        // The probe database gets its schema script and one pathway and one symbol row, and its
        // connection is closed before DBUtils queries it.
        try (Connection probe = DriverManager.getConnection("jdbc:oracle:thin:@db.example:1521:PROBEDB", "DB_USER", "DB_PASSWORD");
             Reader script = new FileReader("src/main/sql/probedb.sql")) {
            RunScript.execute(probe, script);
            Warehouse.exec(probe, "insert into entrezHuman2wp (gene_symbol, wiki_path_id, pathway_name, url) values (?, ?, ?, ?)",
                           "AKT1", "WP1", "Apoptosis", "https://wikipathways.example/WP1");
            Warehouse.exec(probe, "insert into sym2eghuman (gene_symbol, gene_id) values (?, ?)", "AKT1", 207);
        }
        // Only symbols with a pathway row contribute; when none do, the result is null, not an
        // empty array.
        assertArrayEquals(new String[][]{{"WP1", "Apoptosis", "https://wikipathways.example/WP1"}},
                          db.getWikiPathways(new String[]{"AKT1", "BRAF"}));
        assertNull(db.getWikiPathways(new String[]{"BRAF"}));
        // The gene id comes back as a string, and an unknown symbol throws SQLException.
        assertEquals("207", db.getGeneIdFromGeneSymbol("AKT1"));
        try {
            db.getGeneIdFromGeneSymbol("BRAF");
            fail();
        } catch (SQLException e) {
            // unknown symbol
        }
    }
}
