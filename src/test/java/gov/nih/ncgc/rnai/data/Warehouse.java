package gov.nih.ncgc.rnai.data;

import gov.nih.ncgc.util.OracleConnection;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.tools.RunScript;

/**
 * Test helper: a new warehouse (database RNAI through the Oracle stand-in) in a folder, and the
 * example screen of the README loaded into it.
 */
class Warehouse {

    static final String SCREEN = "examples/screen/";

    /**
     * Points the stand-in at dir, applies the scripts and returns an open connection.
     */
    static Connection create(File dir, String... scripts) throws Exception {
        System.setProperty("oracle.standin.dir", dir.getPath());
        Connection conn = OracleConnection.connectToRnai();
        for (String script : scripts) {
            try (Reader r = new FileReader(script)) {
                RunScript.execute(conn, r);
            }
        }
        return conn;
    }

    static Connection createWithLibrary(File dir) throws Exception {
        return create(dir, "src/main/sql/rnai.sql", SCREEN + "library.sql");
    }

    /**
     * Runs one statement with the values as its parameters.
     */
    static void exec(Connection conn, String sql, Object... values) throws SQLException {
        try (PreparedStatement pst = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                pst.setObject(i + 1, values[i]);
            }
            pst.executeUpdate();
        }
    }

    /**
     * Loads the example plates (QD003675 as control) with the example plate map.
     */
    static void loadScreen(String protocol, String runset) throws Exception {
        DataLoader.main(new String[]{protocol, "CTG", "Tox", runset, "envision", SCREEN + "plates",
                                     SCREEN + "plates/QD003675.csv", "-", SCREEN + "map.csv", "8", "12"});
    }
}
