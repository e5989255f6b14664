/*
 * Holds the viewer's process-wide state in one eagerly created instance reached through
 * getInstance: the database helper and connection, a progress bar, the user, an auth token, the
 * image store root, the current protocol name, loaded plate data and a bounded lookup cache. Every
 * setter stores the reference it is given, so callers share the same objects rather than copies.
 */
package gov.nih.ncgc.rnai.apps.viewer;

import gov.nih.ncgc.rnai.User;
import gov.nih.ncgc.rnai.data.DBUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JProgressBar;

public class Config {
    /**
     * Created when the class loads; because the constructor is private, this is the only instance.
     */
    private static Config ourInstance = new Config();
    private DBUtils dbutils;
    private Connection conn;
    private JProgressBar progressBar;
    private User user;

    private String imageStoreRoot = null;
    private String currentProtocolName = null;
    private String authToken = null;
    /**
     * Starts as an empty list, so the getter returns a non-null list until setPlateDataList
     * replaces it.
     */
    private List<Object[][]> plateDataList = new ArrayList<Object[][]>();

    final int MAX_ENTRIES = 100;
    /**
     * The map is access-ordered (third argument true), so each get moves an entry to the end.
     * After each put, removeEldestEntry drops the least recently used entry once the size exceeds
     * MAX_ENTRIES. Inserting a 101st key therefore evicts one entry, and the size stays at 100.
     */
    public Map<String, Object> cache = new LinkedHashMap<String, Object>(MAX_ENTRIES+1, .75F, true){
        public boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > MAX_ENTRIES;
        }
    };

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public static Config getInstance() {
        return ourInstance;
    }

    private Config() {
    }

    public String getCurrentProtocolName() {
        return currentProtocolName;
    }

    public void setCurrentProtocolName(String protocolName) {
        currentProtocolName = protocolName;
    }

    public String getImageStoreRoot() {
        return imageStoreRoot;
    }

    public void setImageStoreRoot(String root) {
        imageStoreRoot = root;
    }

    public DBUtils getDbutils() {
        return dbutils;
    }

    public Connection getConnection() {
        return conn;
    }

    public void setDbutils(DBUtils dbutils) {
        this.dbutils = dbutils;
    }

    public void setConnection (Connection conn) {
        this.conn = conn;
    }

    public void setProgressBar (JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setPlateDataList(List<Object[][]> plateDataList) {
        this.plateDataList = plateDataList;
    }

    public List<Object[][]> getPlateDataList() {
        return plateDataList;
    }
}
