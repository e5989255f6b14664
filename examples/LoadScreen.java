/*
 * Loads one example screen from the plate files under examples/screen into the database through
 * DataLoader, then reads it back through DBUtils and prints it. Loading runs on one connection
 * with auto-commit off: protocol, raw files, plate info, plate data and plate map are written in
 * that order and committed once.
 */
import gov.nih.ncgc.rnai.data.DBUtils;
import gov.nih.ncgc.rnai.data.DataLoader;
import gov.nih.ncgc.rnai.data.PlateId;
import gov.nih.ncgc.rnai.data.PlateMap;
import gov.nih.ncgc.rnai.data.PlateData;
import gov.nih.ncgc.rnai.data.SirnaData;
import gov.nih.ncgc.util.OracleConnection;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the example screen (examples/screen) into the warehouse as protocol "example-screen",
 * runset "Replicate 1", then reads it back through DBUtils: its plates, raw data and annotated
 * wells. Run from the project root after the warehouse is created (README).
 */
public class LoadScreen {
    public static void main(String[] args) throws Exception {
        String protocol = "example-screen", runset = "Replicate 1", dir = "examples/screen/";
        Connection conn = OracleConnection.connectToRnai();
        conn.setAutoCommit(false);

        DataLoader loader = new DataLoader();
        loader.setConnection(conn);
        loader.setReaderType("envision");
        String[] files = loader.processDataFileNameArgument(dir + "plates");
        String[] controls = loader.processDataFileNameArgument(dir + "plates/QD003675.csv");
        // The returned protocol id ties the plate info, data and map loaded below to this
        // protocol.
        int id = loader.loadAssayProtocol("CTG", protocol, "example load", "Tox");
        loader.loadDataFiles(files, protocol, false);
        // 8 rows by 12 columns is a 96-well plate, the format also given to loadPlateInfo and
        // PlateMap.
        List<PlateData> plates = loader.readPlateData(files, controls, 8, 12, false);
        loader.loadPlateInfo(plates, files, protocol, runset, id, 96, false, false);
        loader.loadPlateData(plates, protocol, id, runset, 12, 8);
        PlateMap map = new PlateMap(8, 12);
        map.readFromFile(dir + "map.csv");
        loader.loadPLateMap(map.getMap(), id, runset);
        conn.commit();

        DBUtils db = new DBUtils(conn);
        for (PlateId plate : db.getPlateIdsByProtocol(protocol)) {
            System.out.println(plate + " " + plate.getDescription() + " " + plate.getFormat());
        }
        double[][] data = db.getPlateData(protocol, "QD003674", 0, 0, runset);
        System.out.println("QD003674 row A: " + java.util.Arrays.toString(data[0]));
        for (SirnaData well : db.getSirnaDataByPlate(protocol, new PlateId("QD003674", null), 0, 0, runset, false)) {
            // Row index 1 is printed as row A, so this lists first-row wells that have a gene.
            if (well.getRowidx() == 1 && well.getGene() != null) {
                System.out.println("A" + well.getColidx() + " " + well.getGene() + " " + well.getSignal());
            }
        }
        conn.close();
    }
}
