package gov.nih.ncgc.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the RNAi warehouse (RNAI) and the image store (HCS). URL, user and password come from the
 * system properties rnai.db.url, rnai.db.user, rnai.db.password and hcs.db.url, hcs.db.user,
 * hcs.db.password.
 */
public class OracleConnection {

    public static Connection connectToRnai() throws SQLException {
        return connect("rnai", "jdbc:oracle:thin:@localhost:1521:RNAI");
    }

    public static Connection connectToHcs() throws SQLException {
        return connect("hcs", "jdbc:oracle:thin:@localhost:1521:HCS");
    }

    private static Connection connect(String db, String url) throws SQLException {
        return DriverManager.getConnection(System.getProperty(db + ".db.url", url),
                                           System.getProperty(db + ".db.user", "DB_USER"),
                                           System.getProperty(db + ".db.password", "DB_PASSWORD"));
    }
}
