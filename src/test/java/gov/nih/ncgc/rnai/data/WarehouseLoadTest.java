/*
 * Loads the example screen and two small reader files into a new warehouse through DataLoader,
 * then checks what DBUtils reads back. setUp gives every test its own warehouse in a temporary
 * folder, with the schema and the example library already loaded, and tearDown closes that
 * connection. DataLoader.main is given no connection, so its results are read back only through
 * conn. The tests cover refusal of a repeated runset, duplicate file content, and readback of
 * plates, wells, tables, statistics, the plate map, layers and library genes.
 */
package gov.nih.ncgc.rnai.data;

import static org.junit.Assert.*;

import gov.nih.ncgc.rnai.RnaiException;
import gov.nih.ncgc.rnai.apps.viewer.LayerIndex;
import gov.nih.ncgc.rnai.apps.viewer.TypeIndex;
import gov.nih.ncgc.rnai.event.SirnaDataEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WarehouseLoadTest {

    /**
     * A new empty root for each test means no protocol or runset loaded in one test is seen by
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Connection conn;

    @Before
    public void setUp() throws Exception {
        // The schema script runs before the library script, so the library's genes and wells exist
        // before any plate is loaded.
        conn = Warehouse.createWithLibrary(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    @Test
    public void loadsScreenAndRefusesItsRunsetAgain() throws Exception {
        // The second load with the same protocol and runset must fail with exactly this message; a
        // changed wording breaks the test.
        Warehouse.loadScreen("itox-3ng-agw", "Replicate 1");
        try {
            Warehouse.loadScreen("itox-3ng-agw", "Replicate 1");
            fail();
        } catch (RnaiException e) {
            assertEquals("Runset Replicate 1 already exists for itox-3ng-agw", e.getMessage());
        }
        // Each load adds the two example plates, QD003674 and the control QD003675. Two runsets
        // therefore give 4 plates under "All" and 2 under "Replicate 2".
        Warehouse.loadScreen("itox-3ng-agw", "Replicate 2");
        DBUtils db = new DBUtils(conn);
        assertEquals(Arrays.asList("itox-3ng-agw"), db.getProtocolNames());
        assertEquals(4, db.getPlateIdsByProtocol("itox-3ng-agw", "All").size());
        assertEquals(2, db.getPlateIdsByProtocol("itox-3ng-agw", "Replicate 2").size());
        // Run with no arguments only to show it completes against this warehouse without throwing.
        DBUtils.main(new String[0]);
    }

    @Test
    public void loadsIncellAndAcumenRuns() throws Exception {
        String plates = new File(getClass().getResource("/plates").toURI()).getPath();
        // Same argument order as Warehouse.loadScreen, with "-" in place of the control file and
        // the plate map, and a 2 by 3 plate.
        DataLoader.main(new String[]{"cells", "IN", "Img", "R1", "incell", plates + "/INC001.csv", "-", "-", "-", "2", "3"});
        DataLoader.main(new String[]{"acu", "AC", "Img", "R1", "acumen", plates + "/ACU001.plate.csv", "-", "-", "-", "2", "3"});
        DBUtils db = new DBUtils(conn);
        assertTrue(db.isHighContent("cells"));
        assertFalse(db.isHighContent("acu"));
        List<LayerIndex> layers = db.getLayerIndices("cells");
        // LayerIndex prints its index and then its name, so the third incell layer is
        // Nuclei.Count.
        assertEquals("2 Nuclei.Count", layers.get(2).toString());
        assertEquals("1 Area", db.getLayerIndices("acu").get(1).toString());
        PreparedStatement pst = conn.prepareStatement("select plate_id, use_barcode from plate_info where protocol_name = ?");
        pst.setString(1, "acu");
        ResultSet rs = pst.executeQuery();
        assertTrue(rs.next());
        assertEquals("ACU001", rs.getString(1));
        assertEquals("n", rs.getString(2));
        assertEquals(Arrays.asList("R1"), db.getRunsets("acu"));
    }

    @Test
    public void duplicateContentIsRefusedUnlessIgnored() throws Exception {
        File a = tmp.newFile("a.csv"), b = tmp.newFile("b.csv");
        Files.writeString(a.toPath(), "same");
        Files.writeString(b.toPath(), "same");
        DataLoader loader = new DataLoader();
        loader.setConnection(conn);
        String[] files = {a.getPath(), b.getPath()};
        try {
            // With false, two files of identical content are refused with this IOException; with
            // true, the same pair loads without error.
            loader.loadDataFiles(files, "dup", false);
            fail();
        } catch (IOException e) {
            assertEquals("Possibly duplicate files are being loaded. Exiting", e.getMessage());
        }
        loader.loadDataFiles(files, "dup", true);
    }

    @Test
    public void readsBackTheScreen() throws Exception {
        String p = "readback";
        Warehouse.loadScreen(p, "Replicate 1");
        DBUtils db = new DBUtils(conn);
        assertEquals(Arrays.asList("Tox"), db.getProjects());
        // The assay protocol id is the numeric protocol id in string form.
        assertEquals(String.valueOf(db.getProtocolId(p)), db.getAssayProtocolId(p));
        assertFalse(db.isHighContent(p) || db.isPublic(p) || db.isFollowupExperiment(p));
        assertEquals(Arrays.asList("Replicate 1"), db.getRunsets(p));
        PreparedStatement pst = conn.prepareStatement("select measure_time from plate_info where plate_id = ? and protocol_name = ?");
        pst.setString(1, "QD003674");
        pst.setString(2, p);
        ResultSet rs = pst.executeQuery();
        assertTrue(rs.next());
        assertEquals(Timestamp.valueOf("2010-03-02 10:15:02"), rs.getTimestamp(1));

        List<PlateId> ids = db.getPlateIdsByProtocol(p);
        assertEquals(2, ids.size());
        assertEquals(2, db.getPlateIdsByProtocol(p, "Replicate 1").size());
        // An unknown runset yields an empty list, not an exception.
        assertEquals(0, db.getPlateIdsByProtocol(p, "Replicate 9").size());
        // The order of the returned ids is not fixed, so the control is picked by its flag.
        PlateId control = ids.get(0).isControl() ? ids.get(0) : ids.get(1);
        assertEquals("QD003675", control.getBarcode());
        assertEquals(PlateFormat.F96, control.getFormat());
        assertEquals(PlateFormat.F96, db.getPlateFormat("QD003674"));
        assertEquals(PlateFormat.F96, db.getPlateFormatByProtocol(p));

        DataLoader reader = new DataLoader();
        reader.setReaderType("envision");
        // Rereads the raw sample file with its own envision reader at 8 by 12 and takes plate 0,
        // layer 0. That gives a reference to compare the stored values against.
        Double[][] file = reader.readPlateData(new String[]{Warehouse.SCREEN + "plates/QD003674.csv"}, null, 8, 12, false)
            .get(0).getData(0);
        double[][] stored = db.getPlateData(p, "QD003674", 0, 0, "Replicate 1");
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 12; c++) {
                // A delta of 0 means every stored value must equal the file value exactly.
                assertEquals(file[r][c], stored[r][c], 0);
            }
        }
        assertEquals(8, db.getPlateData(p, "QD003674", 0, 0, null).length);
        // A null runset still returns all 8 rows; layer 22 does not exist and gives an empty
        // array.
        assertEquals(0, db.getPlateData(p, "QD003674", 22, 0, null).length);
        assertEquals(2, db.getPlateData(p, 0, 0, false).size());
        // With false both plates come back; with true only one, which the detailed call below
        // shows is the sample QD003674.
        assertEquals(1, db.getPlateData(p, 0, 0, true).size());
        List<PlateData> detailed = db.getDetailedPlateData(p, 0, 0, true, true, null);
        assertEquals(1, detailed.size());
        assertEquals("QD003674", detailed.get(0).getPlateId().getBarcode());
        assertEquals(file[7][11], detailed.get(0).getData(0)[7][11], 0);

        SirnaData[] wells = db.getSirnaDataByPlate(p, new PlateId("QD003674", null), 0, 0, null, false);
        assertEquals(96, wells.length);
        // Row and column indices of SirnaData start at 1 while the file array starts at 0, so well
        // row 2, column 3 matches file[1][2].
        SirnaData b3 = Arrays.stream(wells).filter(w -> w.getRowidx() == 2 && w.getColidx() == 3).findFirst().get();
        assertEquals("PLK1", b3.getGene());
        assertEquals(Long.valueOf(5347), b3.getEntrezId());
        assertEquals(file[1][2], b3.getSignal(), 0);
        // Wells in column 1 carry no gene.
        assertNull(Arrays.stream(wells).filter(w -> w.getColidx() == 1).findFirst().get().getGene());

        List<SirnaDataEvent> events = new ArrayList<>();
        EventSubscriber<SirnaDataEvent> subscriber = events::add;
        EventBus.subscribe(SirnaDataEvent.class, subscriber);
        Object[][] table = db.getDataArray(p, 0, 0, null, false);
        // An empty task queued with invokeAndWait returns only after everything queued before it
        // on the Swing event thread has run. Events delivered there are in the list before
        // unsubscribing.
        SwingUtilities.invokeAndWait(() -> { });
        EventBus.unsubscribe(SirnaDataEvent.class, subscriber);
        // 192 rows are 2 plates times 96 wells; two events are published, and the second reports 2
        // plates.
        assertEquals(192, table.length);
        assertEquals(2, events.size());
        assertEquals(2, events.get(1).getNplate());

        Object[][] stats = db.getStatistics(p, false);
        // Statistics cover only the sample plate; column 1 holds the barcode and column 6 the
        // layer name.
        assertEquals(1, stats.length);
        assertEquals("QD003674", stats[0][1]);
        assertEquals("layer0", stats[0][6]);

        String[][] map = db.getPlateMap(p);
        assertEquals("n", map[7][0]);
        assertEquals("p", map[0][11]);
        // A second call for the same protocol returns the very same array, so the map is cached.
        assertSame(map, db.getPlateMap(p));

        assertEquals("[0 layer0]", db.getLayerIndices(p).toString());
        assertEquals(Arrays.asList(new TypeIndex(0)), db.getTypeIndices(p));
        assertEquals(Arrays.asList(new TypeIndex(0)), db.getTypeIndices(p, new LayerIndex(0, "layer0")));
        // The example screen has a single unprocessed layer named layer0 and belongs to the vendor
        // library "kinome". That library holds six gene symbols.
        assertFalse(db.isLayerProcessed(p, 0));
        assertArrayEquals(new String[]{"kinome"}, db.getVendorNicknames(p));
        assertEquals("kinome", db.getVendorNicknameByPlateid("QD003674"));
        assertEquals(Arrays.asList("AKT1", "BRAF", "CDK2", "EGFR", "MAPK1", "PLK1"), db.getAllGeneSymbolsFromLibrary("kinome"));
        assertEquals(6, db.getAllGeneSymbolsByProtocol(p).size());
        assertEquals(Arrays.asList("kinome"), db.getAllVendorNicks());
    }
}
