/*
 * Data-access layer for an RNAi screening database. Each public method runs SQL over one shared
 * JDBC connection and turns the rows into lists, arrays or domain objects: protocols, plate
 * identifiers, per-well siRNA records, plate matrices, hit selections, follow-up curves, users,
 * notes and attachments. The connection is either passed to the constructor or opened by connect
 * with auto-commit off, which is why the write methods end by calling commit themselves. Plate
 * values move through a fixed chain: getPlateIdsByProtocol lists the plates, getPlateFormat sizes
 * them, getPlateData pivots the stored column rows into a row-by-column matrix, and
 * getSirnaDataByPlate joins that matrix with the library annotations from getWellInformation.
 * Plate maps are memoised in an Ehcache cache keyed by protocol name, while the pathway and gene
 * id lookups open a separate connection of their own.
 */
package gov.nih.ncgc.rnai.data;

import gov.nih.ncgc.rnai.RnaiException;
import gov.nih.ncgc.rnai.RnaiLogger;
import gov.nih.ncgc.rnai.User;
import gov.nih.ncgc.rnai.apps.viewer.LayerIndex;
import gov.nih.ncgc.rnai.apps.viewer.SelectionInfo;
import gov.nih.ncgc.rnai.apps.viewer.TypeIndex;
import gov.nih.ncgc.rnai.event.SirnaDataEvent;
import gov.nih.ncgc.util.GuhaMisc;
import gov.nih.ncgc.util.OracleConnection;
import gov.nih.ncgc.util.functional.Functional;
import gov.nih.ncgc.util.functional.IFilterFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.bushe.swing.event.EventBus;

/**
 * Every query method prepares a statement on the shared connection, reads its results into plain
 * collections and closes the statement before returning, so no result set outlives a call.
 */
public class DBUtils {
    /**
     * Shared connection used by every instance method except getWikiPathways and
     * getGeneIdFromGeneSymbol; it stays null after the no-argument constructor until connect runs.
     */
    private Connection conn = null;

    /**
     * One-based result set column at which the per-concentration response values begin in a
     * follow_pivot row; getFollowUpData reads npoint columns from here onward.
     */
    private final int FOLLOW_PIVOT_RESP_START = 13;

    /**
     * Set by the no-argument constructor, or created lazily by getPlateMap when this instance was
     * built from a supplied connection.
     */
    private CacheService cacheService;

    /**
     * Cache name under which getPlateMap stores pivoted plate maps, keyed by protocol name.
     */
    public static final String CACHE_PLATE_MAP = "platemap";
    public static final String CACHE_PLATE = "plate";

    /**
     * Uses the caller's connection as is; no cache service is created here, so getPlateMap builds
     * one on first use.
     */
    public DBUtils(Connection conn) {
        this.conn = conn;
    }

    /**
     * Leaves conn null, so the private connect method must run before any query; main follows that
     * order.
     */
    public DBUtils() {
        this.cacheService = new CacheService();
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Lists every non-null project name once, in ascending order, without any permission filter.
     */
    public List<String> getProjects() throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct project " +
                                                      "from assay_protocol where " +
                                                      "project is not null order by project asc");
        ResultSet r = pst.executeQuery();
        List<String> ret = new ArrayList<>();
        while (r.next()) {
            ret.add(r.getString("project"));
        }
        pst.close();
        return ret;
    }

    /**
     * getUserType returns 0 for a super user and -1 for an unknown user, so only a 0 skips the
     * permissions join; unknown users take the filtered branch and end up with an empty list.
     */
    public List<String> getProjects(String userid) throws SQLException {
        PreparedStatement pst;
        if (getUserType(userid) != 0) {
            pst = conn.prepareStatement("select distinct project from assay_protocol a, permissions b where \n" +
                                        "project is not null and b.userid = ?  and a.assay_protocol_id = b.assay_protocol_id order by project asc");
            pst.setString(1, userid);
        }
        else {
            // super user
            pst = conn.prepareStatement("select distinct project from assay_protocol where " +
                                        "project is not null order by project asc");
        }

        ResultSet r = pst.executeQuery();
        List<String> ret = new ArrayList<>();
        while (r.next()) {
            ret.add(r.getString("project"));
        }
        pst.close();
        return ret;
    }

    /**
     * Wraps a string in an Oracle temporary CLOB that lives for the database session, ready to be
     * bound with setClob; a null value gives a null Clob, which the note and metadata writers then
     * bind as is.
     */
    public static Clob getClob(Connection con, String clobValue) throws SQLException {
        Clob newClob = null;
        if (clobValue != null) {
            newClob = CLOB.createTemporary(con, true, CLOB.DURATION_SESSION);
            if (newClob != null) {
                ((CLOB) newClob).putString(1, clobValue);
            }
        }
        return newClob;
    }

    /**
     * When several rows match the name, the last row's hcs value wins; only the exact lowercase
     * string "y" counts as high content, and a missing protocol gives false.
     */
    public boolean isHighContent(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select hcs from assay_protocol where protocol_name = ?");
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        String hcs = null;
        while (rs.next()) {
            hcs = rs.getString(1);
        }
        pst.close();
        rs.close();
        return hcs != null && hcs.equals("y");
    }

    /**
     * Same last-row-wins lookup as isHighContent, reading public_protocol; anything other than
     * "y", including no row, gives false.
     */
    public boolean isPublic(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select public_protocol from assay_protocol where protocol_name = ?");
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        String ispublic = null;
        while (rs.next()) {
            ispublic = rs.getString(1);
        }
        pst.close();
        return ispublic != null && ispublic.equals("y");
    }


    /**
     * The id comes back as a string, and as "" when no protocol matches; insertAttachment feeds it
     * to Integer.parseInt and getStatistics binds it as a query parameter.
     */
    public String getAssayProtocolId(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select assay_protocol_id from assay_protocol where protocol_name = ?");
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        String aid = "";
        while (rs.next()) {
            aid = rs.getString(1);
        }
        pst.close();
        return aid;
    }


    /**
     * Runsets are de-duplicated by the query, and null runsets are dropped in the loop so callers
     * only see named runsets.
     */
    public List<String> getRunsets(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct plate_info.runset runset " +
                                                      "from plate_info, assay_protocol where " +
                                                      "assay_protocol.protocol_name = ? and " +
                                                      "assay_protocol.assay_protocol_id = plate_info.assay_protocol_id");
        pst.setString(1, protocolName);
        List<String> ret = new ArrayList<>();
        ResultSet rs = pst.executeQuery();
        while (rs.next()) {
            String runset = rs.getString(1);
            if (runset != null) {
                ret.add(rs.getString(1));
            }
        }
        pst.close();
        return ret;
    }

    /**
     * Names come back in database order; no sorting is applied.
     */
    public List<String> getSelectionNames(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select selection_name from selection_info where protocol_name = ?");
        pst.setString(1, protocolName);
        List<String> ret = new ArrayList<>();
        ResultSet rs = pst.executeQuery();
        while (rs.next()) {
            ret.add(rs.getString(1));
        }
        pst.close();
        return ret;
    }

    /**
     * ISDEFAULT is stored as an integer flag, and only the value 1 marks a selection as the
     * default one.
     */
    public List<SelectionInfo> getSelections(String protocolName) throws SQLException {

        PreparedStatement pst = conn.prepareStatement("select * from selection_info where protocol_name = ?");
        pst.setString(1, protocolName);
        List<SelectionInfo> ret = new ArrayList<>();
        ResultSet rs = pst.executeQuery();
        while (rs.next()) {
            SelectionInfo info = new SelectionInfo(rs.getString("SELECTION_NAME"), protocolName,
                                                   rs.getInt("ISDEFAULT") == 1,
                                                   rs.getInt("LAYER_INDEX"),
                                                   rs.getInt("TYPE_INDEX"));
            ret.add(info);
        }
        pst.close();
        return ret;

    }

    /**
     * Writes the flag as 1 or 0 and commits only when at least one row changed; the returned count
     * lets the caller detect that no selection matched.
     */
    public int setSelectionStatus(String selectionName, String protocolName, boolean status) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("update selection_info set isdefault = ? " +
                                                      "where selection_name = ? and protocol_name = ?");
        pst.setInt(1, status ? 1 : 0);
        pst.setString(2, selectionName);
        pst.setString(3, protocolName);
        int querystatus = pst.executeUpdate();
        if (querystatus > 0) {
            conn.commit();
        }
        pst.close();
        return querystatus;

    }


    /**
     * plate_type holds the well count; -1 stays the sentinel when no row exists and triggers an
     * exception. A count other than 96, 384 or 1536, including 0 read from a SQL NULL, yields a
     * null format that callers must handle.
     */
    public PlateFormat getPlateFormat(String assayPlateid) throws SQLException, RnaiException {
        PreparedStatement pst = conn.prepareStatement("select plate_type from plate_info where plate_id = ?");
        pst.setString(1, assayPlateid);
        ResultSet rs = pst.executeQuery();
        int plateType = -1;
        while (rs.next()) {
            plateType = rs.getInt(1);
        }
        pst.close();
        if (plateType == -1) {
            throw new RnaiException("Could not determine plate type for " + assayPlateid);
        }
        switch (plateType) {
            case 96:
                return PlateFormat.F96;
            case 384:
                return PlateFormat.F384;
            case 1536:
                return PlateFormat.F1536;
            default:
                return null;
        }
    }

    /**
     * Requires exactly one distinct plate type across the protocol's plates; zero or several types
     * raise the same exception, so the -1 check below is only reached when one row was read.
     */
    public PlateFormat getPlateFormatByProtocol(String protocolName) throws SQLException, RnaiException {
        PreparedStatement pst = conn.prepareStatement("select distinct plate_type from plate_info where protocol_name = ?");
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        int plateType = -1;
        int n = 0;
        while (rs.next()) {
            plateType = rs.getInt(1);
            n++;
        }
        pst.close();
        if (n != 1) {
            throw new RnaiException(protocolName + " has plates of different formats. This is strange");
        }
        if (plateType == -1) {
            throw new RnaiException("Could not determine plate type for " + protocolName);
        }
        switch (plateType) {
            case 96:
                return PlateFormat.F96;
            case 384:
                return PlateFormat.F384;
            case 1536:
                return PlateFormat.F1536;
            default:
                return null;
        }
    }


    /**
     * Resolves the selection's serial first, then deletes the child rows in selection before the
     * parent row in selection_info; the commit comes only after both deletes, so a thrown
     * exception leaves both deletes uncommitted on the connection.
     */
    public boolean deleteSelection(String selectionName, String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select serial from selection_info where selection_name = ? and protocol_name = ?");
        pst.setString(1, selectionName);
        pst.setString(2, protocolName);
        ResultSet rs = pst.executeQuery();
        rs.next();
        int serial = rs.getInt(1);
        pst.close();

        pst = conn.prepareStatement("delete from selection where serial = ? ");
        pst.setInt(1, serial);
        int nrow = pst.executeUpdate();
        if (nrow > 0) {

        }
        else {
            throw new SQLException("Error in deleting selection details");
        }
        pst.close();

        pst = conn.prepareStatement("delete from selection_info where  serial = ?");
        pst.setInt(1, serial);
        nrow = pst.executeUpdate();
        if (nrow > 0) {

        }
        else {
            throw new SQLException("Error in deleting selection details");
        }
        conn.commit();
        pst.close();

        return true;

    }

    /**
     * Joins selection_info to selection on serial and returns one HitSelection per stored well,
     * with row and column indices as stored.
     */
    public List<HitSelection> getHitSelections(String protocolName, String selectionName) throws SQLException {
        List<HitSelection> ret = new ArrayList<>();

        PreparedStatement pst = conn.prepareStatement("select plate_id, row_idx, col_idx " +
                                                      "from selection, selection_info where protocol_name = ? " +
                                                      "and selection_name = ? " +
                                                      "and selection_info.serial = selection.serial");
        pst.setString(1, protocolName);
        pst.setString(2, selectionName);
        ResultSet rs = pst.executeQuery();
        while (rs.next()) {
            String pid = rs.getString(1);
            int row = rs.getInt(2);
            int col = rs.getInt(3);
            ret.add(new HitSelection(pid, row, col));
        }
        pst.close();
        return ret;
    }

    /**
     * Calculates statistics for a given assay protocol
     *
     * @param protocolName the name of the protocol
     * @param keepExcluded should we keep excluded plates?
     * @return a table with the results
     * @throws SQLException
     */
    public Object[][] getStatistics(String protocolName, boolean keepExcluded) throws SQLException {
        // Shortcut that reads layer 0 over all runsets; a null runset means no runset clause is
        // added.
        return getStatistics(protocolName, 0, keepExcluded, null);
    }

    /**
     * Calculates statistics for a given assay protocol
     *
     * @param protocolName the name of the protocol
     * @param layerIndex
     * @param keepExcluded should we keep excluded plates?
     * @return a table with the results
     * @throws SQLException
     */
    public Object[][] getStatistics(String protocolName, int layerIndex, boolean keepExcluded, String runset)
            throws SQLException {

        // Builds a per-plate quality table for sample and follow-up plates on type index 0 of the
        // given layer, or returns null when no plate qualifies.
        if (conn == null) {
            throw new SQLException("No connection available");
        }


        // Without keepExcluded only plates whose exclude flag is exactly 'n' survive.
        String excludedClause = "";
        if (!keepExcluded) {
            excludedClause = " and s.exclude = 'n' ";
        }
        // The runset is inlined as a quoted literal with single quotes doubled, so a runset such
        // as O'Neil becomes 'O''Neil'.
        String runsetClause = "";
        if (runset != null) {
            runsetClause = " and runset = '" + runset.replace("'", "''") + "' ";
        }

        // An unknown protocol gives "", which matches no plate_info row and makes the method
        // return null.
        String assayProtocolId = getAssayProtocolId(protocolName);

        // The inner select narrows plate_info to the protocol before the join; the outer filter
        // keeps only type_index 0 rows so there is one statistics row per plate and layer, ordered
        // by the vendor plate barcode.
        PreparedStatement pst = conn.prepareStatement(
                "select pl.plate_info_id, pc.vplate_barcode, s.plate_id, s.runset, type_index, layer_index, pl.layer_name, pl.description, z_ni, s_b, cv, ssmd, trim_z_ni, sample_median  from " +
                        "plate_catalog pc, plate_layer pl, " +
                        "(select plate_info_id, plate_id, runset, description, exclude from plate_info where assay_protocol_id = ?) s " +
                        "where " +
                        " pl.plate_info_id  = s.plate_info_id and " +
                        "type_index = 0 and layer_index = ? and " +
                        "pc.plate_id = s.plate_id " +
                        excludedClause + runsetClause +
                        " and s.description in ('sample','followup') " +
                        "order by vplate_barcode"

        );

        pst.setString(1, assayProtocolId);
        pst.setInt(2, layerIndex);
        ResultSet resultSet = pst.executeQuery();
        // Fixed layout: plate_info_id, plate_id, vendor barcode, runset, type index, layer index,
        // layer name, description, then six statistics each rounded to two decimals.
        int ncol = 14;
        List<Object[]> rows = new ArrayList<>();
        while (resultSet.next()) {
            Object[] row = new Object[ncol];
            row[0] = resultSet.getInt("plate_info_id");
            // Column 1 holds the plate id and column 2 the vendor barcode, the reverse of their
            // order in the select list.
            row[1] = resultSet.getString("plate_id");
            row[2] = resultSet.getString("vplate_barcode");
            row[3] = resultSet.getString("runset");
            // The query already fixes type_index to 0, so the value is written directly rather
            // than read.
            row[4] = 0;
            row[5] = layerIndex;
            row[6] = resultSet.getString("layer_name");
            row[7] = resultSet.getString("description");
            // getDouble returns 0.0 for SQL NULL, so a missing statistic appears as 0.0 rather
            // than null.
            row[8] = GuhaMisc.round(resultSet.getDouble("z_ni"), 2);
            row[9] = GuhaMisc.round(resultSet.getDouble("s_b"), 2);
            row[10] = GuhaMisc.round(resultSet.getDouble("cv"), 2);
            row[11] = GuhaMisc.round(resultSet.getDouble("ssmd"), 2);

            row[12] = GuhaMisc.round(resultSet.getDouble("trim_z_ni"), 2);
            row[13] = GuhaMisc.round(resultSet.getDouble("sample_median"), 2);
            rows.add(row);
        }
        // Returns null rather than an empty array, so callers must test for null before using the
        // table.
        if (rows.size() == 0) {
            pst.close();
            return null;
        }
        pst.close();
        // Copies the collected rows into a rectangular array of exactly rows.size() by 14 cells.
        Object[][] tableData = new Object[rows.size()][ncol];
        int rowc = 0;
        for (Object[] row : rows) {
            System.arraycopy(row, 0, tableData[rowc], 0, ncol);
            rowc++;
        }
        return tableData;
    }

    /**
     * Maps gene symbols to their novelty score; null or empty input returns null, and symbols with
     * no stored score are simply absent from the map.
     */
    public Map<String, Integer> getLiteratureNovelty(String[] symbols) throws SQLException {

        if (symbols == null || symbols.length == 0) {
            return null;
        }

        PreparedStatement pst;
        Map<String, Integer> ret;
        String sql;

        // Small inputs go out as one IN list; 1000 or more are sent in chunks of 500. For 1200
        // symbols the chunks start at 0, 500 and 1000 and hold 500, 500 and 200 symbols.
        if (symbols.length < 1000) {

            // Each symbol is wrapped in single quotes with inner quotes doubled before being
            // joined into the IN list.
            String[] quoted = new String[symbols.length];
            for (int i = 0; i < symbols.length; i++) {
                // A null element becomes the literal 'null'.
                quoted[i] = "'" + String.valueOf(symbols[i]).replace("'", "''") + "'";
            }
            String symClause = GuhaMisc.join(quoted, ",");
            sql = "select symbol, novelty_score from gene_literature_novelty where symbol in (" + symClause + ")";
            pst = conn.prepareStatement(sql);

            ResultSet rs = pst.executeQuery();
            ret = new HashMap<String, Integer>();
            while (rs.next()) {
                String sym = rs.getString(1);
                int score = rs.getInt(2);
                ret.put(sym, score);
            }
            pst.close();
        }
        else {
            ret = new HashMap<String, Integer>();
            for (int chunk = 0; chunk < symbols.length; chunk += 500) {
                List<String> tmp = new ArrayList<>();
                for (int j = 0; j < 500 && j + chunk < symbols.length; j++) {
                    // In the chunked path a null symbol is skipped rather than quoted, so a chunk
                    // can hold fewer than 500 entries.
                    if (symbols[j + chunk] != null) {
                        tmp.add("'" + symbols[j + chunk].replace("'", "''") + "'");
                    }
                }
                sql = "select symbol, novelty_score from gene_literature_novelty where symbol in (" + GuhaMisc.join(tmp, ",") + ")";
                pst = conn.prepareStatement(sql);
                ResultSet rs = pst.executeQuery();
                while (rs.next()) {
                    String sym = rs.getString(1);
                    int score = rs.getInt(2);
                    // A symbol returned twice keeps the score from its last row.
                    ret.put(sym, score);
                }
                pst.close();
            }
        }
        return ret;
    }

    /**
     * Return the unpacked data for a particular plate series and assay,
     * i.e. condensed and unpivoted.
     *
     * @param protocolName the name of the protocol
     * @param typeIndex    datatype
     * @param layerIndex   layer index
     * @return an array with all plate data
     * @throws SQLException
     * @throws RnaiException
     */
    public Object[][] getDataArray(String protocolName, int typeIndex, int layerIndex, String runset,
                                   boolean forceExcluded)
            throws SQLException, RnaiException {

        // Flattens getSirnaData into a table with one row per well: plate id, ncgcidr, vendor
        // catalog id, row, column, gene, Entrez id, sequence and signal.
        SirnaData[] dat = getSirnaData(protocolName, typeIndex, layerIndex, runset, forceExcluded);
        RnaiLogger.addMessage(DBUtils.class.toString() + ".getDataArray: Got sirna data for " + dat.length + " sirna's using " + protocolName + " " + runset);
        Object[][] table = new Object[dat.length][9];
        for (int i = 0; i < dat.length; i++) {
            SirnaData d = dat[i];
            table[i][0] = d.getPlateId();
            table[i][1] = d.getNcgcidr();
            table[i][2] = d.getVendorCatalogId();
            table[i][3] = d.getRowidx();
            table[i][4] = d.getColidx();
            table[i][5] = d.getGene();
            table[i][6] = d.getEntrezId();
            table[i][7] = d.getSeq();
            table[i][8] = d.getSignal();
        }
        return table;

    }


    /**
     * Unpivots the data for a given PlateId
     *
     * @param protocolName
     * @param plateId
     * @param typeIndex
     * @param layerIndex
     * @return
     * @throws SQLException
     * @throws RnaiException
     */
    public SirnaData[] getSirnaDataByPlate(String protocolName, PlateId plateId, int typeIndex, int layerIndex, String runset, boolean forceExcluded)
            throws SQLException, RnaiException {

        // Excluded plates are skipped unless forceExcluded is set; a null return also signals a
        // plate with no stored values.
        if (plateId.isExclude() && !forceExcluded) {
            return null;
        }

        // The vendor nickname selects which library annotations apply to this plate; a plate
        // without a nickname passes null on to getWellInformation.
        String vendorNick = getVendorNicknameByPlateid(plateId.getBarcode());
        Object[][] wellInfo = getWellInformation(plateId.getBarcode(), vendorNick);

        // Returns a row-by-column matrix; an empty array means no values exist for this plate,
        // type, layer and runset.
        double[][] data = getPlateData(protocolName, plateId.getBarcode(), typeIndex, layerIndex, runset);

        if (data.length == 0) {
            return null;
        }

        // The mask has one cell per well and records which wells received a library annotation.
        PlateFormat format = getPlateFormat(plateId.getBarcode());
        int nrow = format.getRowCount();
        int ncol = format.getColCount();
        boolean[][] mask = new boolean[nrow][ncol];
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                mask[i][j] = false;
            }
        }

        List<SirnaData> ret = new ArrayList<>();
        for (int i = 0; i < wellInfo.length; i++) {
            if (wellInfo[i][2] != null && wellInfo[i][2].equals("null   ")) {
            }

            Object[] x = new Object[]{plateId,
                    wellInfo[i][0],
                    wellInfo[i][1],
                    wellInfo[i][2],
                    wellInfo[i][3],
                    0.0};

            Integer row, col;
            Long geneid;
            // Library indices are one-based, so row 1 column 1 maps to data[0][0].
            row = (Integer) wellInfo[i][0];
            col = (Integer) wellInfo[i][1];
            // A null locus id, or the string "null", becomes a null gene id; anything else is
            // trimmed and parsed as a long.
            geneid = (wellInfo[i][6] == null || wellInfo[i][6].equals("null")) ? null : Long.parseLong(((String)
                    wellInfo[i][6]).trim());
            x[5] = data[row - 1][col - 1];
            // Marking the well here keeps the second pass from emitting a duplicate record for it.
            mask[row - 1][col - 1] = true;

            // Constructor order is sequence, symbol, signal, barcode, row, column, ncgcidr, vendor
            // catalog number, gene id, while wellInfo holds symbol at index 2 and sequence at
            // index 3.
            SirnaData d = new SirnaData((String) wellInfo[i][3],
                    (String) wellInfo[i][2],
                    data[row - 1][col - 1],
                    plateId.getBarcode(),
                    row,
                    col,
                    (String) wellInfo[i][4],
                    (String) wellInfo[i][5],
                    geneid);
            ret.add(d);
        }

        // Wells with data but no library entry still get a record with null annotations. For a
        // 384-well plate with 320 annotated wells, 64 such records are appended after the
        // annotated ones.
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                if (!mask[i][j]) {
                    SirnaData d = new SirnaData(null,
                            null,
                            data[i][j],
                            plateId.getBarcode(),
                            i + 1,
                            j + 1,
                            null,
                            null,
                            null);
                    ret.add(d);
                }
            }
        }


        // The annotated wells come first in library order, followed by the unannotated wells in
        // row-major order.
        return ret.toArray(new SirnaData[0]);
    }


    /**
     * Unpivots data for all plates and wells in an assay and returns array
     * of these values
     *
     * @param protocolName
     * @param typeIndex
     * @param layerIndex
     * @return
     * @throws SQLException
     * @throws RnaiException
     */
    public SirnaData[] getSirnaData(String protocolName, int typeIndex, int layerIndex, String runset,
                                    boolean forceExcluded)
            throws SQLException, RnaiException {

        // Walks every plate of the protocol and runset, concatenates the per-plate records, and
        // publishes progress after each plate.
        RnaiLogger.addMessage(DBUtils.class + ".getSirnaData: Will work with " + protocolName + " " + typeIndex + " " + layerIndex + " " + runset);
        List<SirnaData> ret = new ArrayList<>();

        // A null runset or "All" adds no runset filter.
        List<PlateId> plateIds = getPlateIdsByProtocol(protocolName, runset);
        RnaiLogger.addMessage(DBUtils.class.toString() + ".getSirnaData: Got " + plateIds.size() + " plate ids for " + protocolName + " " + runset);

        // Counted once up front so each progress event can report how many plates carry usable
        // data.
        int numUsable = 0;
        for (PlateId plateId : plateIds) {
            if (!plateId.isExclude()) {
                numUsable++;
            }
        }


        int nplate = 0;
        for (PlateId plateId : plateIds) {
            RnaiLogger.addMessage(nplate + " Processing plate id " + plateId);
            SirnaData[] datas = getSirnaDataByPlate(protocolName, plateId, typeIndex, layerIndex, runset,
                                                    forceExcluded);
            // Excluded or empty plates return null and add nothing.
            if (datas != null) {
                ret.addAll(Arrays.asList(datas));
            }

            nplate++;
            // Published for every plate, including skipped ones, so listeners see nplate rise from
            // 1 to the total plate count.
            EventBus.publish(new SirnaDataEvent(nplate, plateIds.size(), numUsable, plateId));

        }
        RnaiLogger.addMessage("  Got " + nplate + " usable plates");
        return ret.toArray(new SirnaData[0]);
    }

    /**
     * Lists all protocol names alphabetically, ignoring permissions.
     */
    public List<String> getProtocolNames() throws SQLException {

        PreparedStatement pst = conn.prepareStatement("select protocol_name from " +
                                                      "assay_protocol order by protocol_name");
        ResultSet resultSet = pst.executeQuery();
        List<String> pnames = new ArrayList<>();
        while (resultSet.next()) {
            pnames.add(resultSet.getString("protocol_name"));
        }
        pst.close();
        return pnames;
    }

    /**
     * Returns each type index used by any layer of the protocol's plates, one entry per distinct
     * value.
     */
    public List<TypeIndex> getTypeIndices(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct type_index " +
                                                      "from plate_layer where plate_info_id " +
                                                      "in (select plate_info_id from plate_info where protocol_name = ?)"
        );
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        List<TypeIndex> ret = new ArrayList<>();
        while (rs.next()) {
            ret.add(new TypeIndex(rs.getInt(1)));
        }
        pst.close();
        return ret;
    }

    /**
     * Same as getTypeIndices(String) but limited to one layer.
     */
    public List<TypeIndex> getTypeIndices(String protocolName, LayerIndex layerIndex) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct type_index from plate_layer where plate_info_id " +
                                                      "in (select plate_info_id from plate_info where protocol_name = ?) " +
                                                      "and layer_index = ?");
        pst.setString(1, protocolName);
        pst.setInt(2, layerIndex.getLayerIndex());
        ResultSet rs = pst.executeQuery();
        List<TypeIndex> ret = new ArrayList<>();
        while (rs.next()) {
            ret.add(new TypeIndex(rs.getInt(1)));
        }
        pst.close();
        return ret;
    }

    /**
     * Extracts a list of unique gene symbols associated with an assay protocol
     *
     * @param protocol the protocol name
     * @return list of symbols
     * @throws SQLException
     */
    public List<String> getAllGeneSymbolsByProtocol(String protocol) throws SQLException, RnaiException {
        // Each library nickname is queried once, because several plates can share a library;
        // plates without a nickname are skipped.
        Set<String> seenNicks = new HashSet<>();
        List<PlateId> plateids = getPlateIdsByProtocol(protocol);
        List<String> syms = new ArrayList<>();
        for (PlateId plateid : plateids) {
            String vnick = getVendorNicknameByPlateid(plateid.getBarcode());
            if (vnick != null) {
                if (!seenNicks.contains(vnick)) {
                    seenNicks.add(vnick);
                    syms.addAll(getAllGeneSymbolsFromLibrary(vnick));
                }
            }
        }
        // Passing through a HashSet removes symbols shared by libraries but leaves the returned
        // order unspecified.
        return new ArrayList<>(new HashSet<>(syms));
    }


    /**
     * type_count divides the layer's plate_layer rows by its distinct plates, the average number
     * of type indices per plate. Ten plates with three types each give 30 / 10 = 3, above 1, so
     * the layer is marked as having more than one type.
     */
    public List<LayerIndex> getLayerIndices(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select layer_index, layer_name, count(type_index) " +
                                                      " / count(distinct b.plate_info_id) as type_count from plate_layer a, plate_info b where " +
                                                      "a.plate_info_id = b.plate_info_id and b.protocol_name = ? group by layer_index, layer_name " +
                                                      "order by layer_index asc");
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        List<LayerIndex> ret = new ArrayList<>();
        while (rs.next()) {
            ret.add(new LayerIndex(rs.getInt(1), rs.getString(2),
                                   rs.getDouble(3) > 1));
        }
        pst.close();
        return ret;
    }

    /**
     * Delegates with the plain integer index.
     */
    public boolean isLayerProcessed(String protocolName, LayerIndex layerIndex) throws SQLException {
        return isLayerProcessed(protocolName, layerIndex.getLayerIndex());
    }

    /**
     * Counts distinct layer and type pairs for the layer; more than one pair means a type beyond
     * the first exists, which is what "processed" means here.
     */
    public boolean isLayerProcessed(String protocolName, int layerIndex) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct layer_index, type_index from plate_layer a, plate_info b where " +
                                                      "a.plate_info_id = b.plate_info_id and b.protocol_name = ? and layer_index = ?");
        pst.setString(1, protocolName);
        pst.setInt(2, layerIndex);
        ResultSet rs = pst.executeQuery();
        int n = 0;
        while (rs.next()) {
            n++;
        }
        pst.close();
        return n > 1;
    }


    /**
     * A super user (type 0) sees every protocol; anyone else sees only protocols granted in
     * permissions, and an unknown user (type -1) sees none.
     */
    public List<String> getProtocolNames(String userName) throws SQLException {

        PreparedStatement pst;
        if (getUserType(userName) == 0) {
            // super user
            pst = conn.prepareStatement("select protocol_name from " +
                                        "assay_protocol order by protocol_name");
        }
        else {
            pst = conn.prepareStatement("select protocol_name from " +
                                        "assay_protocol, permissions where userid = ? " +
                                        "and permissions.assay_protocol_id = assay_protocol.assay_protocol_id order by protocol_name");
            pst.setString(1, userName);
        }
        ResultSet resultSet = pst.executeQuery();
        List<String> pnames = new ArrayList<>();
        while (resultSet.next()) {
            pnames.add(resultSet.getString("protocol_name"));
        }
        pst.close();
        return pnames;
    }


    /**
     * Integer form of getAssayProtocolId; -1 means no match, and the last matching row wins.
     */
    public int getProtocolId(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select assay_protocol_id from assay_protocol where protocol_name = ?");
        pst.setString(1, protocolName);
        ResultSet resultSet = pst.executeQuery();


        int pid = -1;
        while (resultSet.next()) {
            pid = resultSet.getInt("assay_protocol_id");
        }
        pst.close();
        resultSet.close();
        return pid;
    }

    /**
     * With a user, results are limited to protocols that user holds a permissions row for; without
     * one, the project alone filters and distinct removes the repeats the join produces.
     */
    public List<String> getProtocolNamesByProject(String project, String user) throws SQLException {

        PreparedStatement pst;
        if (user != null) {
            pst = conn.prepareStatement("select distinct protocol_name from assay_protocol, permissions where " +
                                        "project = ? and userid = ? and permissions.assay_protocol_id = assay_protocol.assay_protocol_id "
                                        +
                                        "order by protocol_name asc");
            pst.setString(1, project);
            pst.setString(2, user);
        }
        else {
            pst = conn.prepareStatement("select distinct protocol_name from assay_protocol, permissions where " +
                                        "project = ? order by protocol_name asc");
            pst.setString(1, project);
        }
        ResultSet resultSet = pst.executeQuery();
        List<String> pnames = new ArrayList<>();
        while (resultSet.next()) {
            pnames.add(resultSet.getString("protocol_name"));
        }
        pst.close();
        resultSet.close();
        return pnames;
    }

    /**
     * -1 when the user has no permissions row; with several rows the last one read decides.
     */
    public int getUserType(String userName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select usrtype from permissions where userid = ?");
        pst.setString(1, userName);
        ResultSet rs = pst.executeQuery();
        int type = -1;
        while (rs.next()) {
            type = rs.getInt(1);
        }
        pst.close();
        return type;

    }


    /**
     * Symbols for one library nickname, distinct and sorted, with null symbols excluded.
     */
    public List<String> getAllGeneSymbolsFromLibrary(String vendorNick) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct symbol from vendor_catalog where nick = ? and symbol is not null order by symbol");
        pst.setString(1, vendorNick);
        ResultSet resultSet = pst.executeQuery();
        List<String> ret = new ArrayList<>();
        while (resultSet.next()) {
            ret.add(resultSet.getString("symbol"));
        }
        pst.close();
        return ret;
    }

    /**
     * Builds a row-by-column matrix of one plate's values. Each plate_data row holds one plate
     * column with its cells in value0 to value(nrow-1). A 384-well plate has 16 rows and 24
     * columns, so 24 result rows fill a 24 by 16 array that is transposed to 16 by 24.
     */
    public double[][] getPlateData(String protocolName, String plateId, int typeIndex, int layerIndex, String runSet)
            throws SQLException, RnaiException {

        PlateFormat plateFormat = getPlateFormat(plateId);
        if (plateFormat == null) {
            throw new RnaiException("Couldn't determine plate format " +
                                    "for " + plateId);
        }
        int nrow = plateFormat.getRowCount();
        int ncol = plateFormat.getColCount();

        // A null runset or "All" leaves the runset unfiltered.
        String runsetClause = getRunSetClause(runSet);

        PreparedStatement pst = conn.prepareStatement("select pd.* from plate_data pd " +
                                                      "where pd.plate_info_id in " +
                                                      "(select pi.plate_info_id from plate_info pi where  " +
                                                      "pi.protocol_name = ? " +
                                                      "and pi.plate_id = ? " +
                                                      runsetClause + ") " +
                                                      " and pd.type_index = ? and pd.layer_index = ?" +
                                                      " order by pd.col_index");
        pst.setString(1, protocolName);
        pst.setString(2, plateId);
        pst.setInt(3, typeIndex);
        pst.setInt(4, layerIndex);


        ResultSet resultSet = pst.executeQuery();


        // With no runset the number of result rows is counted to size the array, since more than
        // one runset may match; zero rows returns an empty matrix that callers treat as no data.
        if (runSet == null) {
            ncol = 0;
            while (resultSet.next()) {
                ncol++;
            }
            if (ncol == 0) {
                pst.close();

                return new double[0][0];
            }
            // The counting loop consumed the result set, so the query is run again before reading
            // the values.
            resultSet = pst.executeQuery();
        }


        // When a runset is given, the column count comes from the plate format instead of a count.
        double[][] tmp = new double[ncol][nrow];
        int cc = 0;
        while (resultSet.next()) {
            for (int i = 0; i < nrow; i++) {
                String rowLabel = "value" + i;
                tmp[cc][i] = resultSet.getDouble(rowLabel);
            }
            cc++;
        }
        pst.close();
        return GuhaMisc.transpose(tmp);
    }

    /**
     * Lists plates for every runset of the protocol.
     */
    public List<PlateId> getPlateIdsByProtocol(String protocolName) throws SQLException {
        return getPlateIdsByProtocol(protocolName, null);
    }

    /**
     * Returns one PlateId per plate, carrying runset, description, vendor nickname, vendor
     * barcode, format, load order and exclude flag, ordered by vendor barcode descending.
     */
    public List<PlateId> getPlateIdsByProtocol(String protocolName, String runset) throws SQLException {
        String runsetClause = getRunSetClause(runset);
        PreparedStatement pst = conn.prepareStatement("select pi.plate_id, pi.runset, pi.description, " +
                                                      " pi.exclude, pi.plate_type, pi.load_order, pc.vplate_barcode, pc.vendor_nick from plate_info pi, " +
                                                      "assay_protocol ap, plate_catalog pc where " +
                                                      "ap.protocol_name = ? " +
                                                      " and pi.plate_id = pc.plate_id " +
                                                      "and ap.assay_protocol_id = pi.assay_protocol_id " +
                                                      runsetClause + " order by vplate_barcode desc");
        pst.setString(1, protocolName);
        ResultSet resultSet = pst.executeQuery();
        ArrayList<PlateId> ret = new ArrayList<>();
        while (resultSet.next()) {
            int plateType = resultSet.getInt("plate_type");
            PlateFormat format = null;
            // An unknown plate_type leaves the format null; getDetailedPlateData reads row and
            // column counts from this format.
            switch (plateType) {
                case 96:
                    format = PlateFormat.F96;
                    break;
                case 384:
                    format = PlateFormat.F384;
                    break;
                case 1536:
                    format = PlateFormat.F1536;
                    break;
            }
            ret.add(new PlateId(resultSet.getString
                    ("plate_id"),
                                resultSet.getString
                                        ("runset"),
                                resultSet.getString
                                        ("description"),
                                resultSet.getString("vendor_nick"),
                                resultSet.getString("vplate_barcode"),
                                format,
                                resultSet.getInt
                                        ("load_order"),
                                resultSet.getString
                                        ("exclude").equals("y")));

        }
        pst.close();
        resultSet.close();

        return ret;
    }

    /**
     * Turns a runset into an extra SQL condition: null and "All" mean no filter; other values are
     * quoted with single quotes doubled.
     */
    private String getRunSetClause(String runset) {
        if (runset == null) {
            return "";
        }
        else {
            if (runset.equals("All")) {
                return "";
            }
            else {
                return (" and runset = '" + runset.replace("'", "''") + "' ");
            }
        }
    }

    /**
     * Returns one matrix per plate. With excludeControl only sample and followup plates are kept;
     * if any plate of the protocol is a followup plate, the list is rebuilt from follow_plate
     * ordered by series then concentration, and that rebuilt list is not filtered by
     * excludeControl.
     */
    public List<double[][]> getPlateData(String protocolName, int typeIndex, int layerIndex, boolean excludeControl)
            throws SQLException, RnaiException {


        PreparedStatement pst = null;
        boolean fup = false;
        List<PlateId> plateIds = new ArrayList<>();
        for (PlateId plateid : getPlateIdsByProtocol(protocolName)) {
            if (!excludeControl) {
                plateIds.add(plateid);
            }
            else {
                if (plateid.getDescription().equals("sample") || plateid.getDescription().equals("followup")) {
                    plateIds.add(plateid);
                }
            }
            // Checked on every plate, whether or not excludeControl dropped it.
            if (plateid.getDescription().equals("followup")) {
                fup = true;
            }
        }

        if (fup) {
            pst = conn.prepareStatement("select pi.plate_id, pi.runset from plate_info pi, follow_plate " +
                                        "fp where pi.protocol_name = ?" +
                                        "and pi.plate_id = fp.plate_id " +
                                        "order by fp.plate_series, fp.conc asc");
            pst.setString(1, protocolName);

            plateIds = new ArrayList<>();
            ResultSet result = pst.executeQuery();
            while (result.next()) {
                plateIds.add(new PlateId(result.getString(1),
                                         result.getString(2)));
            }
            pst.close();
        }


        List<double[][]> ret = new ArrayList<>();
        for (PlateId plateId : plateIds) {
            // Each plate passes its own runset, so a null runset takes the row-counting path in
            // getPlateData.
            ret.add(getPlateData(protocolName, plateId.getBarcode(), typeIndex, layerIndex, plateId.getRunset()));
        }
        if (pst != null) {
            pst.close();
        }
        return ret;
    }

    /**
     * Reads the first row's followup flag; only the value 1 counts as a follow-up experiment.
     */
    public boolean isFollowupExperiment(String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select followup from assay_protocol where protocol_name = ?");
        pst.setString(1, protocolName);
        ResultSet resultSet = pst.executeQuery();
        resultSet.next();
        int ret = resultSet.getInt(1);
        pst.close();
        resultSet.close();
        return ret == 1;
    }

    /**
     * Builds EnvisionPlateData objects for the protocol's plates after optional removal of control
     * and background plates; follow-up protocols are re-read in series and concentration order,
     * and plates with no values are logged and skipped.
     */
    public List<PlateData> getDetailedPlateData(String protocolName, int typeIndex,
                                                int layerIndex,
                                                boolean excludeControl,
                                                boolean excludeBg, String runset)
            throws SQLException, RnaiException {

        List<PlateId> plateIds = getPlateIdsByProtocol(protocolName, runset);

        if (excludeControl) {
            // The filter keeps plates for which eval returns true, here every plate that is not a
            // control.
            plateIds = Functional.Filter(plateIds, new IFilterFunction<PlateId>() {
                public boolean eval(PlateId o) {
                    return !o.isControl();
                }
            });
        }

        if (excludeBg) {
            plateIds = Functional.Filter(plateIds, new IFilterFunction<PlateId>() {
                public boolean eval(PlateId o) {
                    return !o.isBackground();
                }
            });
        }

        // Only plates that passed the filters above can switch on follow-up ordering.
        boolean fup = false;
        for (PlateId pid : plateIds) {
            if (pid.isFollowUp()) {
                fup = true;
                break;
            }
        }

        if (fup) {
            PreparedStatement pst = conn.prepareStatement("select pi.plate_id, pi.runset from plate_info pi, follow_plate " +
                                                          "fp where pi.protocol_name = ?" +
                                                          "and pi.plate_id = fp.plate_id " +
                                                          "order by fp.plate_series, fp.conc asc");
            pst.setString(1, protocolName);
            plateIds = new ArrayList<>();
            ResultSet result = pst.executeQuery();
            while (result.next()) {
                // The rebuilt ids carry only barcode, runset and a format looked up per plate;
                // load order is -1 and the exclude flag false, so follow-up plates are never
                // marked excluded.
                plateIds.add(new PlateId(result.getString(1), result.getString(2), null, null, null,
                                         getPlateFormat(result.getString(1)), -1, false));
            }
            pst.close();
        }


        List<PlateData> ret = new ArrayList<>();

        for (int i = 0; i < plateIds.size(); i++) {
            PlateId plateId = plateIds.get(i);
            PlateFormat plateType = plateId.getFormat();
            int nrow = plateType.getRowCount();
            int ncol = plateType.getColCount();

            // An explicit runset applies to every plate; otherwise each plate uses the runset
            // recorded for it.
            String localRunSet = runset;
            if (runset == null) {
                localRunSet = plateId.getRunset();
            }
            double[][] d = getPlateData(protocolName, plateId.getBarcode(), typeIndex, layerIndex, localRunSet);
            // An empty matrix means no stored values for this plate, type and layer, so no
            // PlateData is produced for it.
            if (d.length == 0) {
                RnaiLogger.addMessage("WARN Skipping [" + GuhaMisc.join(new String[]{protocolName,
                        plateId.toString(),
                        String.valueOf(typeIndex),
                        String.valueOf(layerIndex)}, ",") + "] no data");
                continue;
            }

            String vplateId = plateId.getVbarcode();


            // Sized from the plate format; the matrix from getPlateData is then added and the
            // plate's exclude flag copied over.
            PlateData pd = new EnvisionPlateData(plateId, vplateId, nrow, ncol);
            pd.addData(d);
            pd.setIsExcluded(plateId.isExclude());
            ret.add(pd);
        }
        return ret;
    }

    /**
     * Returns one row per library well on the plate: row index, column index, symbol, sequence,
     * ncgcidr, vendor catalog number and locus id. The plate_id column is selected but not copied
     * into the row.
     */
    public Object[][] getWellInformation(String plateIdentifier, String vendorNick) throws SQLException {

        PreparedStatement pst = conn.prepareStatement("SELECT pc.plate_id,   vc.vrow_idx,   vc.vcol_idx,   vc.symbol,   " +
                                                      "vc.seq,   vc.ncgcidr,   vc.vplate_catnum,   vc.locusid " +
                                                      "FROM vendor_catalog vc,  plate_catalog pc " +
                                                      "WHERE pc.vplate_barcode = vc.vplate_barcode " +
                                                      "AND pc.plate_id    = ?" +
                                                      "AND vc.nick        = ?");
        pst.setString(1, plateIdentifier);
        pst.setString(2, vendorNick);
        ResultSet resultSet = pst.executeQuery();
        List<Object[]> rows = new ArrayList<>();
        while (resultSet.next()) {
            Object[] o = new Object[7];
            o[0] = resultSet.getInt("vrow_idx");
            o[1] = resultSet.getInt("vcol_idx");
            o[2] = resultSet.getString("symbol");
            o[3] = resultSet.getString("seq");
            o[4] = resultSet.getString("ncgcidr");
            o[5] = resultSet.getString("vplate_catnum");
            o[6] = resultSet.getString("locusid");
            rows.add(o);
        }
        pst.close();
        return rows.toArray(new Object[0][]);

    }

    /**
     * Returns the protocol's well labels as a row-by-column array, from the cache when present. On
     * a miss it reads one plate_map row per column, with labels label0 to label(nrow-1),
     * transposes and caches the result under the protocol name.
     */
    public String[][] getPlateMap(String protocolName)
            throws SQLException, RnaiException {
        // Needed because the connection-taking constructor leaves the cache service unset.
        if (cacheService == null) {
            cacheService = new CacheService();
        }
        Cache cache = cacheService.getCache(CACHE_PLATE_MAP);
        String[][] tmp = (String[][]) cacheService.getCacheValue(cache, protocolName);
        if (tmp != null) {
            return tmp;
        }

        // Throws unless the protocol's plates share exactly one format, since the array size comes
        // from it.
        PlateFormat format = getPlateFormatByProtocol(protocolName);
        PreparedStatement pst = conn.prepareStatement("select plate_map.* " +
                                                      "from plate_map, assay_protocol where assay_protocol.protocol_name = ? " +
                                                      " and assay_protocol.assay_protocol_id = plate_map.assay_protocol_id " +
                                                      " order by col_index");
        pst.setString(1, protocolName);
        ResultSet resultSet = pst.executeQuery();
        tmp = new String[format.getColCount()][format.getRowCount()];
        int cc = 0;
        while (resultSet.next()) {
            for (int i = 0; i < format.getRowCount(); i++) {
                String rowLabel = "label" + i;
                tmp[cc][i] = resultSet.getString(rowLabel);
            }
            cc++;
        }
        pst.close();

        String[][] ret = GuhaMisc.transpose(tmp);
        // The cached array is the same object returned here, so a caller that edits it changes
        // what later calls receive.
        cache.put(new Element(protocolName, ret));

        return ret;
    }


    /**
     * Distinct non-null vendor nicknames across all plates of the protocol.
     */
    public String[] getVendorNicknames(String protocolName) throws SQLException, RnaiException {
        PreparedStatement pst = conn.prepareStatement("select distinct vendor_nick from plate_catalog " +
                                                      "where plate_id in ( " +
                                                      "select plate_id from plate_info where protocol_name = ?) " +
                                                      "and vendor_nick is not null");
        pst.setString(1, protocolName);
        ResultSet resultSet = pst.executeQuery();
        List<String> vn = new ArrayList<>();
        while (resultSet.next()) {
            vn.add(resultSet.getString(1));
        }
        pst.close();
        return vn.toArray(new String[0]);

    }

    /**
     * A plate must map to at most one nickname: more than one throws, none returns null.
     */
    public String getVendorNicknameByPlateid(String plateId) throws SQLException, RnaiException {
        PreparedStatement pst = conn.prepareStatement("select distinct vendor_nick from plate_catalog " +
                                                      "where plate_id = ?");
        pst.setString(1, plateId);
        ResultSet resultSet = pst.executeQuery();
        List<String> vn = new ArrayList<>();
        while (resultSet.next()) {
            vn.add(resultSet.getString(1));
        }
        if (vn.size() > 1) {
            throw new RnaiException("Should only have one vendor nick for a plate!");
        }
        pst.close();
        if (vn.size() > 0) {
            return vn.get(0);
        }
        else {
            return null;
        }

    }

    /**
     * Result order follows the database, not the input array, and unmatched ids produce no entry,
     * so output positions do not line up with input positions.
     */
    public String[] getSmilesBySampleId(String[] sampleIds) throws SQLException {
        String[] converted = new String[sampleIds.length];
        for (int i = 0; i < sampleIds.length; i++) {
            // Each id is quoted with inner single quotes doubled; a null id becomes the text null
            // inside quotes.
            converted[i] = "'" + String.valueOf(sampleIds[i]).replace("'", "''") + "'";
        }
        String sql = "select smiles_can from ncgc_sample where sample_id in (" +
                     GuhaMisc.join(converted, ",") + ")";
        PreparedStatement pst = conn.prepareStatement(sql);
        ResultSet resultSet = pst.executeQuery();
        List<String> smiles = new ArrayList<>();
        while (resultSet.next()) {
            smiles.add(resultSet.getString(1));
        }
        pst.close();
        return smiles.toArray(new String[0]);
    }

    /**
     * Auto-commit is off, so changes stay pending until a method calls commit.
     */
    private void connect() throws SQLException {
        conn = OracleConnection.connectToRnai();
        conn.setAutoCommit(false);
    }

    /**
     * Opens a fresh connection with auto-commit off and hands it to the caller; it is not stored
     * in any instance.
     */
    public static Connection connect(String username, String password) throws SQLException {
        Connection conn = OracleConnection.connectToRnai();
        conn.setAutoCommit(false);
        return conn;
    }

    public void closeConnection() throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Command-line check that connects, unpivots one plate and prints the resulting array
     * reference.
     */
    public static void main(String[] args) throws SQLException, RnaiException {
        DBUtils du = new DBUtils();
        du.connect();

        SirnaData[] f = du.getSirnaDataByPlate("itox-3ng-agw", new PlateId("QD003674", null), 22, 0, null, false);
        System.out.println("f = " + f);
        du.closeConnection();
    }


    /**
     * Opens its own short-lived connection rather than using conn, prints and ends the JVM with
     * exit code -1 if the driver or connection fails, and closes that connection before returning.
     */
    public String[][] getWikiPathways(String[] geneSymbols) throws SQLException {
        /**
         * Return pathway data from wikipathways
         * @param geneSymbols the gene symbols for which we want wikipathways
         * @return an array with the data or null if none could be found. Each
         *  row will contain rows (pathwayId, pathway name, url)
         */

        Connection conn = null;

        try {
            Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
            conn = DriverManager.getConnection("jdbc:oracle:thin:@db.example:1521:PROBEDB", "DB_USER", "DB_PASSWORD");
        }
        catch (IllegalAccessException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }
        catch (ClassNotFoundException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }
        catch (InstantiationException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }
        catch (SQLException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }

        String[] tmp = new String[geneSymbols.length];
        for (int i = 0; i < tmp.length; i++) {
            // Symbols are quoted with inner single quotes doubled and joined into one IN list.
            tmp[i] = "'" + String.valueOf(geneSymbols[i]).replace("'", "''") + "'";
        }
        String symClause = GuhaMisc.join(tmp, ",");
        String sql = "select wiki_path_id, pathway_name, url from entrezHuman2wp where gene_symbol in (" +
                     symClause + ")";
        PreparedStatement pst = conn.prepareStatement(sql);

        List<String[]> rows = new ArrayList<String[]>();
        ResultSet resultSet = pst.executeQuery();
        while (resultSet.next()) {
            tmp = new String[3];
            tmp[0] = resultSet.getString(1);
            tmp[1] = resultSet.getString(2);
            tmp[2] = resultSet.getString(3);
            rows.add(tmp);
        }
        pst.close();


        conn.close();
        // No matching gene yields null rather than an empty array; otherwise each row holds
        // pathway id, pathway name and url.
        if (rows.size() == 0) {
            return null;
        }
        else {
            String[][] ret = new String[rows.size()][3];
            for (int i = 0; i < rows.size(); i++) {
                ret[i] = rows.get(i);
            }
            return ret;
        }
    }


    /**
     * A null symbol returns null before any connection is opened; otherwise a separate connection
     * is opened like getWikiPathways does, and only the first matching gene id is returned.
     */
    public String getGeneIdFromGeneSymbol(String sym) throws SQLException {
        /**
         * Gets the gene id for a gene symbol
         */

        if (sym == null) {
            return null;
        }

        Connection conn = null;

        try {
            Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
            conn = DriverManager.getConnection("jdbc:oracle:thin:@db.example:1521:PROBEDB", "DB_USER", "DB_PASSWORD");
        }
        catch (IllegalAccessException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }
        catch (ClassNotFoundException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }
        catch (InstantiationException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }
        catch (SQLException e) {
            System.out.println("Can't connect to db" + e.toString());
            System.exit(-1);
        }

        String sql = "select gene_id from sym2eghuman where gene_symbol = ?";
        PreparedStatement pst = conn.prepareStatement(sql);
        pst.setString(1, sym);

        ResultSet resultSet = pst.executeQuery();
        resultSet.next();
        String ret = resultSet.getString(1);
        pst.close();
        conn.close();
        return ret;
    }

    public List<String> getAllVendorNicks() throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct nick from vendor_catalog order by nick");
        ResultSet resultSet = pst.executeQuery();
        List<String> ret = new ArrayList<>();
        while (resultSet.next()) {
            ret.add(resultSet.getString(1));
        }
        pst.close();
        return ret;
    }

    /**
     * Gets control AC50 from follow up data
     *
     * @param protocol
     * @param plateSeries
     * @return
     * @throws SQLException
     */
    private double getFuCtrlAc50(String protocol, String plateSeries) throws SQLException {
        // The control curve is the follow_pivot row with no sequence and no row index; when there
        // is none, reading from the exhausted result set throws and the catch sets -1.
        PreparedStatement pst = conn.prepareStatement("select ac50 from follow_pivot where protocol_name = ?" +
                                                      " and plate_series = ? " +
                                                      "and seq is null and row_idx is null");
        pst.setString(1, protocol);
        pst.setString(2, plateSeries);
        ResultSet resultSet = pst.executeQuery();
        double value = 0;
        try {
            resultSet.next();
            value = resultSet.getDouble("ac50");
        }
        catch (SQLException e) {
            // no curve
            RnaiLogger.addMessage("Missing a control curve for " + protocol +
                                  "/" + plateSeries + ". Setting control AC50 to -1");
            value = -1;

        }
        pst.close();
        return value;
    }

    /**
     * Retrieves follow up data
     *
     * @param protocol the name of the protocol
     * @return a list of follow up data
     * @throws SQLException
     */
    public List<FollowUpData> getFollowUpData(String protocol) throws SQLException {
        // Control AC50 per plate series, filled on first use so each series is queried once per
        // call.
        Map<String, Double> cache = new HashMap<>();

        List<FollowUpData> ret = new ArrayList<>();
        // Joins each follow-up curve to its library entry to pick up the vendor catalog number and
        // locus id, ordered by gene symbol.
        PreparedStatement pst = conn.prepareStatement("select follow_pivot.*, vendor_catalog.vplate_catnum, " +
                                                      "vendor_catalog.locusid as geneid " +
                                                      "from follow_pivot, vendor_catalog where " +
                                                      "follow_pivot.protocol_name = ? and " +
                                                      "vendor_catalog.ncgcidr = follow_pivot.ncgcidr " +
                                                      "order by follow_pivot.symbol");
        pst.setString(1, protocol);
        ResultSet resultSet = pst.executeQuery();
        while (resultSet.next()) {
            int npoint = resultSet.getInt("npoint");
            FollowUpData fud = new FollowUpData(npoint);
            fud.setProtocolName(protocol);
            fud.setPlateSeries(resultSet.getString("plate_series"));
            fud.setNcgcidr(resultSet.getInt("ncgcidr"));
            fud.setGeneid(resultSet.getInt("geneid"));
            fud.setVendorId(resultSet.getString("vplate_catnum"));
            fud.setSymbol(resultSet.getString("symbol"));
            fud.setSequence(resultSet.getString("seq"));
            fud.setHill(resultSet.getDouble("hill"));
            fud.setZero(resultSet.getDouble("zero"));
            fud.setInf(resultSet.getDouble("inf"));
            fud.setAc50(resultSet.getDouble("ac50"));
            fud.setAuc(resultSet.getDouble("auc"));

            fud.setCurveClass(resultSet.getInt("cclass"));
            double[] tmp = new double[npoint];
            // Copies npoint responses starting at column 13; with npoint 11 columns 13 to 23 fill
            // tmp[0] to tmp[10].
            for (int i = FOLLOW_PIVOT_RESP_START; i < FOLLOW_PIVOT_RESP_START + npoint; i++) {
                tmp[i - FOLLOW_PIVOT_RESP_START] = resultSet.getDouble(i);
            }
            fud.setResp(tmp);

            Double ctrlAc50 = cache.get(fud.getPlateSeries());
            if (ctrlAc50 == null) {
                ctrlAc50 = getFuCtrlAc50(protocol, fud.getPlateSeries());
                cache.put(fud.getPlateSeries(), ctrlAc50);
            }
            // Fold change is control AC50 over sample AC50: a control of 2.0 and a sample of 0.5
            // give 4.0. A missing control (-1) makes the value negative, and a sample AC50 of 0
            // gives an infinite value.
            double fc = ctrlAc50 / fud.getAc50();

            fud.setFoldChange(fc);
            ret.add(fud);
        }
        pst.close();
        return ret;
    }


    /**
     * Concentrations for one series, ascending, matching the order getPlateData and
     * getDetailedPlateData use for follow-up plates.
     */
    public Double[] getFollowUpConcentrations(String plateSeries, String protocolName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select conc from follow_plate where plate_series = ? and " +
                                                      "protocol_name = ? order by conc asc");
        pst.setString(1, plateSeries);
        pst.setString(2, protocolName);
        ResultSet resultSet = pst.executeQuery();

        List<Double> concs = new ArrayList<>();
        while (resultSet.next()) {
            concs.add(resultSet.getDouble(1));
        }
        pst.close();
        return concs.toArray(new Double[0]);
    }


    /**
     * Reads type and permission string from the first permissions row, so the user must have at
     * least one row; a null permission string returns null instead of a User.
     */
    public User getUser(String userName) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select distinct usrtype, usrperm from permissions where userid = ?");
        pst.setString(1, userName);
        ResultSet resultSet = pst.executeQuery();
        resultSet.next();
        String perm = resultSet.getString("USRPERM");
        int type = resultSet.getInt("USRTYPE");
        boolean isSuper = type == 0;
        pst.close();

        if (perm != null) {
            // Collects every protocol id the user holds a row for, one per distinct value.
            pst = conn.prepareStatement("select distinct assay_protocol_id from permissions where userid = ?");
            pst.setString(1, userName);
            resultSet = pst.executeQuery();

            List<Integer> pids = new ArrayList<>();
            while (resultSet.next()) {
                pids.add(resultSet.getInt("ASSAY_PROTOCOL_ID"));
            }
            pst.close();

            return new User(userName, perm, isSuper, pids);
        }
        else {
            return null;
        }
    }

    /**
     * Brings the permissions table in line with user.getProtocolIds: rows for protocols missing
     * from the user are deleted, then ids missing from the table are inserted, and one commit
     * covers both steps.
     */
    public void updateUserAssays(User user) throws SQLException {
        PreparedStatement pst = conn.prepareStatement("select userid, password, usrtype, usrperm, assay_protocol_id " +
                                                      "from permissions where userid = ?");
        pst.setString(1, user.getUsername());
        ResultSet rs = pst.executeQuery();
        List<Object[]> rows = new ArrayList<>();
        // Existing rows are read fully before any delete so the insert pass can still compare
        // against the original set.
        while (rs.next()) {
            rows.add(new Object[]
                    {rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getInt(5)});
        }
        pst.close();

        for (Object[] row : rows) {
            boolean found = false;
            for (Integer pid : user.getProtocolIds()) {
                if (pid.intValue() == ((Integer) row[4]).intValue()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                RnaiLogger.addMessage("INFO: Deleting protocol " + row[4]);
                pst = conn.prepareStatement("delete from permissions where userid = ? and assay_protocol_id = ?");
                pst.setString(1, user.getUsername());
                pst.setInt(2, (Integer) row[4]);
                pst.execute();
                pst.clearParameters();
                pst.close();
            }
        }
        pst.close();


        for (Integer pid : user.getProtocolIds()) {
            boolean found = false;
            for (Object[] row : rows) {
                if (pid.intValue() == ((Integer) row[4]).intValue()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                pst = conn.prepareStatement("insert into permissions values (?,?,?,?,?)");
                pst.setString(1, user.getUsername());
                if (user.isSuperUser()) {
                    pst.setNull(2, Types.VARCHAR);
                    pst.setInt(3, 0);
                }
                else {
                    // A non-super user's new row copies the password of the first existing row,
                    // which assumes the user already had at least one row.
                    pst.setString(2, (String) rows.get(0)[1]);
                    pst.setInt(3, 1);
                }
                pst.setString(4, user.getPermissions());
                pst.setInt(5, pid);
                pst.executeUpdate();
                pst.clearParameters();
                pst.close();

                RnaiLogger.addMessage("INFO: Inserted protocol " + pid + " for user " + user.getUsername());
            }
        }
        pst.close();
        conn.commit();
    }

    /**
     * A super user gets one row with null password and null protocol id; any other user gets one
     * row per protocol id, all sharing the given password, which may be null.
     */
    public void writeUser(User user, String password) throws SQLException {

        PreparedStatement pst = conn.prepareStatement("insert into permissions values (?, ?, ?, ?, ?)");
        if (user.isSuperUser()) {
            pst.setString(1, user.getUsername());
            pst.setNull(2, Types.VARCHAR);
            pst.setInt(3, 0);
            pst.setString(4, user.getPermissions());
            pst.setNull(5, Types.NUMERIC);
            pst.executeUpdate();
            pst.close();
            conn.commit();
        }
        else {
            List<Integer> pids = user.getProtocolIds();
            // One prepared statement is reused for every id, with parameters cleared after each
            // insert.
            for (Integer pid : pids) {
                pst.setString(1, user.getUsername());
                if (password == null) {
                    pst.setNull(2, Types.VARCHAR);
                }
                else {
                    pst.setString(2, password);
                }
                pst.setInt(3, 1);
                pst.setString(4, user.getPermissions());

                pst.setInt(5, pid);
                pst.executeUpdate();
                pst.clearParameters();
            }
            pst.close();
            conn.commit();
        }
    }


    /**
     * Appends the notes CLOB of each matching row one character at a time; reading stops at the
     * first row whose notes are null, and no row gives an empty string.
     */
    public String getAssayNotes(String protocolName) throws SQLException, IOException {
        PreparedStatement pst = conn.prepareStatement("select notes from assay_protocol where protocol_name = ?");
        pst.setString(1, protocolName);
        ResultSet resultSet = pst.executeQuery();
        StringBuffer ret = new StringBuffer();
        while (resultSet.next()) {
            Reader reader = resultSet.getCharacterStream(1);
            if (reader == null) {
                break;
            }
            char[] buffer = new char[1];
            while (reader.read(buffer) > 0) {
                ret.append(buffer);
            }
        }
        pst.close();
        return ret.toString();
    }

    /**
     * Replaces the protocol's notes with a temporary CLOB built from the text, then commits.
     */
    public void writeNotes(String protocolName, String notes) throws SQLException {
        Clob clob = getClob(conn, notes);

        PreparedStatement pst = conn.prepareStatement("update assay_protocol set notes = ? " +
                                                      "where protocol_name = ?");
        pst.setClob(1, clob);
        pst.setString(2, protocolName);
        pst.executeQuery();
        pst.close();
        conn.commit();
    }

    /**
     * Same character-by-character CLOB read as getAssayNotes, keyed by library nickname.
     */
    public String getVendorNotes(String libraryNick) throws SQLException, IOException {
        PreparedStatement pst = conn.prepareStatement("select notes from vendor_notes where nick = ?");
        pst.setString(1, libraryNick);
        ResultSet resultSet = pst.executeQuery();
        StringBuffer ret = new StringBuffer();
        while (resultSet.next()) {
            Reader reader = resultSet.getCharacterStream(1);
            if (reader == null) {
                break;
            }
            char[] buffer = new char[1];
            while (reader.read(buffer) > 0) {
                ret.append(buffer);
            }
        }
        pst.close();
        return ret.toString();
    }

    /**
     * Upsert: an existing row for the nickname is updated, otherwise a new row is inserted; the
     * check and the write run as separate statements before the commit.
     */
    public void writeVendorNotes(String libraryNick, String notes) throws SQLException {
        Clob clob = getClob(conn, notes);

        PreparedStatement pst = conn.prepareStatement("select nick from vendor_notes where nick = ?");
        pst.setString(1, libraryNick);
        ResultSet rs = pst.executeQuery();
        boolean present = false;
        while (rs.next()) {
            present = true;
        }
        pst.close();

        if (present) {
            pst = conn.prepareStatement("update vendor_notes set notes = ? where nick = ?");
            pst.setClob(1, clob);
            pst.setString(2, libraryNick);
        }
        else {
            pst = conn.prepareStatement("insert into vendor_notes (notes, nick) values (?, ?)");
            pst.setClob(1, clob);
            pst.setString(2, libraryNick);
        }
        pst.executeQuery();
        pst.close();
        conn.commit();
    }

    /**
     * Lists attachment metadata without the binary content: id, protocol id, file name,
     * description, mime type and insertion date.
     */
    public List<Object[]> getAttachmentEntries(String protocolName) throws SQLException, IOException {
        if (conn == null) {
            throw new SQLException("DB connection has not been initialized");
        }
        PreparedStatement pst = conn.prepareStatement("select attid, t1.assay_protocol_id, filename, " +
                                                      "t1.description, mimetype, t1.ins_date " +
                                                      "from attachments t1, assay_protocol t2 " +
                                                      "where protocol_name = ? " +
                                                      "and t1.assay_protocol_id = t2.assay_protocol_id");
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        List<Object[]> ret = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[6];
            for (int i = 1; i <= 6; i++) {
                row[i - 1] = rs.getObject(i);
            }
            ret.add(row);
        }
        pst.close();
        return ret;
    }

    /**
     * Streams each matching BLOB to a file, using the stored file name when fileName is null, and
     * returns the absolute path written; with no matching row the argument comes back unchanged.
     */
    public String saveAttachmentEntry(int attid, String fileName) throws SQLException, IOException {
        if (conn == null) {
            throw new SQLException("DB connection has not been initialized");
        }
        PreparedStatement pst = conn.prepareStatement("select filename, attachment from attachments where attid = ?");
        pst.setInt(1, attid);
        ResultSet rs = pst.executeQuery();
        while (rs.next()) {
            if (fileName == null) {
                fileName = rs.getString(1);
            }
            File file = new File(fileName);
            FileOutputStream fos = new FileOutputStream(file);
            BLOB blob = (BLOB) rs.getBlob(2);
            InputStream is = blob.getBinaryStream();
            int length = -1;
            // The copy buffer takes the BLOB's own buffer size, so each read moves at most that
            // many bytes.
            int size = blob.getBufferSize();
            byte[] buffer = new byte[size];
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                fos.flush();
            }
            is.close();
            fos.close();
            fileName = file.getAbsolutePath();
        }
        pst.close();
        return fileName;

    }


    /**
     * Commits whatever was deleted and reports true only when exactly one row went away.
     */
    public boolean removeAttachmentEntry(int attid) throws SQLException {
        if (conn == null) {
            throw new SQLException("DB connection has not been initialized");
        }
        PreparedStatement pst = conn.prepareStatement("delete from attachments where attid = ?");
        pst.setInt(1, attid);
        int nrow = pst.executeUpdate();
        pst.close();
        conn.commit();
        return nrow == 1;
    }

    /**
     * Stores the file under its base name with the protocol id and mime type, commits, then reads
     * the new row back by those three values and returns its six metadata columns.
     */
    public Object[] insertAttachment(String protocolName, String fileName, String mimeType)
            throws SQLException, IOException {
        File file = new File(fileName);
        String baseName = file.getName();

        // Throws NumberFormatException when the protocol is unknown, since getAssayProtocolId
        // returns "" then.
        Integer protocolId = Integer.parseInt(getAssayProtocolId(protocolName));
        PreparedStatement pst = conn.prepareStatement("insert into attachments(assay_protocol_id, " +
                                                      "filename, mimetype, attachment) values (?, ?, ?, ?)");
        pst.setInt(1, protocolId);
        pst.setString(2, baseName);
        pst.setString(3, mimeType);

        BLOB temporary = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
        FileInputStream fis = new FileInputStream(file);
        // The stream length comes from available(), which for a file input stream is the bytes
        // left to read.
        pst.setBinaryStream(4, fis, fis.available());
        pst.execute();
        fis.close();
        temporary.free();
        pst.close();
        conn.commit();


        pst = conn.prepareStatement("select attid, assay_protocol_id, filename, description, mimetype, ins_date " +
                                    "from attachments where " +
                                    "assay_protocol_id = ? and filename = ?" +
                                    " and mimetype = ?");
        pst.setInt(1, protocolId);
        pst.setString(2, baseName);
        pst.setString(3, mimeType);
        ResultSet rs = pst.executeQuery();
        // If the same file name and mime type were attached before, the first row read back may be
        // an older attachment rather than the new one.
        rs.next();
        Object[] row = new Object[6];
        for (int i = 1; i <= 6; i++) {
            row[i - 1] = rs.getObject(i);
        }
        pst.close();

        return row;
    }

    /**
     * Upsert of project metadata keyed by project name; a new row gets a null proposal, and the
     * description is stored as a CLOB.
     */
    public void setProjectMetaData(ProjectMetaData pmd) throws SQLException {
        if (conn == null) {
            throw new SQLException("DB connection has not been initialized");
        }

        Clob clob = getClob(conn, pmd.getDescription());

        PreparedStatement pst = conn.prepareStatement("select project_name from meta_project where " +
                                                      "project_name= ?");
        pst.setString(1, pmd.getName());
        ResultSet rs = pst.executeQuery();
        boolean present = false;
        while (rs.next()) {
            present = true;
        }
        pst.close();

        if (present) {
            pst = conn.prepareStatement("update meta_project set title = ?, description = ?, pi = ? " +
                                        "where project_name = ?");
            pst.setString(1, pmd.getTitle());
            pst.setClob(2, clob);
            pst.setString(3, pmd.getPi());
            pst.setString(4, pmd.getName());
            pst.executeUpdate();
        }
        else {
            pst = conn.prepareStatement("insert into meta_project (project_name, title, description, " +
                                        "pi, proposal) values (?,?,?,?,null)");
            pst.setString(1, pmd.getName());
            pst.setString(2, pmd.getTitle());
            pst.setClob(3, clob);
            pst.setString(4, pmd.getPi());
            pst.executeQuery();

        }
        pst.close();
        conn.commit();
    }

    /**
     * The returned object always carries the requested project name; with no row only that name is
     * set, and more than one row throws.
     */
    public ProjectMetaData getProjectMetaDataByProject(String projectName) throws SQLException, IOException {
        if (conn == null) {
            throw new SQLException("DB connection has not been initialized");
        }

        PreparedStatement pst = conn.prepareStatement("select * from meta_project where " +
                                                      "project_name= ?");
        pst.setString(1, projectName);
        ResultSet rs = pst.executeQuery();
        int nrow = 0;
        ProjectMetaData pmd = new ProjectMetaData();
        pmd.setName(projectName);
        while (rs.next()) {
            pmd.setTitle(rs.getString("title"));
            pmd.setPi(rs.getString("pi"));
            StringBuffer sb = new StringBuffer();

            // A null description ends the loop before nrow is incremented, so that row is not
            // counted.
            Reader reader = rs.getCharacterStream("description");
            if (reader == null) {
                break;
            }
            char[] buffer = new char[1];
            while (reader.read(buffer) > 0) {
                sb.append(buffer);
            }
            pmd.setDescription(sb.toString());

            nrow++;
        }
        pst.close();
        if (nrow > 1) {
            throw new SQLException("Should only have one metadata entry for " + projectName);
        }

        return pmd;

    }


    /**
     * Fills metadata from the project linked to the protocol, then overwrites the name with
     * assay_protocol.project, so the name is set even when no metadata row exists.
     */
    public ProjectMetaData getProjectMetaDataByProtocol(String protocolName) throws SQLException, IOException {
        if (conn == null) {
            throw new SQLException("DB connection has not been initialized");
        }

        PreparedStatement pst = conn.prepareStatement("select distinct meta_project.* from meta_project, assay_protocol " +
                                                      "where protocol_name = ? and meta_project.project_name = " +
                                                      "assay_protocol.project");
        pst.setString(1, protocolName);
        ResultSet rs = pst.executeQuery();
        int nrow = 0;
        ProjectMetaData pmd = new ProjectMetaData();
        while (rs.next()) {
            pmd.setName(rs.getString("project_name"));
            pmd.setTitle(rs.getString("title"));
            pmd.setPi(rs.getString("pi"));
            StringBuffer sb = new StringBuffer();

            Reader reader = rs.getCharacterStream("description");
            if (reader == null) {
                break;
            }
            char[] buffer = new char[1];
            while (reader.read(buffer) > 0) {
                sb.append(buffer);
            }
            pmd.setDescription(sb.toString());

            nrow++;
        }
        pst.close();
        if (nrow > 1) {
            throw new SQLException("Got multiple entries for project metadata");
        }

        pst = conn.prepareStatement("select  project from assay_protocol " +
                                    "where protocol_name = ?");
        pst.setString(1, protocolName);
        rs = pst.executeQuery();
        while (rs.next()) {
            pmd.setName(rs.getString(1));
        }
        pst.close();

        return pmd;

    }

}
