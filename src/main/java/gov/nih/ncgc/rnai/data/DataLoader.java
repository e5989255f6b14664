package gov.nih.ncgc.rnai.data;

import gov.nih.ncgc.rnai.RnaiException;
import gov.nih.ncgc.rnai.reader.AcumenReader;
import gov.nih.ncgc.rnai.reader.EnvisionReader;
import gov.nih.ncgc.rnai.reader.IncellReader;
import gov.nih.ncgc.rnai.reader.PlateReader;
import gov.nih.ncgc.rnai.reader.ReaderType;
import gov.nih.ncgc.util.GuhaMisc;
import gov.nih.ncgc.util.OracleConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to load all RNAi data into the HTS RNAi screening data warehouse - both high-content (microscopy) and HTS (multilabel readout)
 *
 */
public class DataLoader {

    /**
     * Must be set through setConnection before any database method; each of them throws
     * SQLException while it is null.
     */
    Connection conn;
    Statement st = null;
    /**
     * Shared by most database methods; each call replaces the statement and result set left by the
     * previous one, so one instance should serve one caller at a time.
     */
    PreparedStatement pst = null;
    ResultSet resultSet = null;
    /**
     * Must be set before readPlateData; switching on a null enum throws NullPointerException.
     */
    ReaderType readerType = null;


    public DataLoader () {

    }

    public void setConnection (Connection conn) {
        this.conn = conn;
    }


    public void setReaderType (String readerType) {
        // The name is upper-cased before lookup, so "envision" maps to ENVISION; a name matching
        // no constant throws IllegalArgumentException.
        this.readerType = Enum.valueOf(ReaderType.class,readerType.toUpperCase());
    }


    public void setReaderType (ReaderType readerType) {
        this.readerType = readerType;
    }


    /**
     * See if a given plate barcode has been registed in the plate_catalog table
     * @param plateId    Plate barcode
     * @return  true if the plate exists in the registry and false otherwise
     */
    public boolean plateIsRegistered (String plateId)
            throws SQLException {

        if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        if (plateId == null)
            throw new SQLException("Null plate id");

        PreparedStatement pst = conn.prepareStatement("select plate_id from plate_catalog where plate_id = ?");

        pst.setString(1,plateId);
        resultSet = pst.executeQuery();
        String ret = null;
        int n = 0;
        while (resultSet.next()) {
            n++;
            ret = resultSet.getString(1);

        }
        pst.close();

        // A barcode found more than once is reported as an error rather than as registered.
        if (n > 1)
            throw new SQLException("Plate " + plateId + " has multiple entries int the plate catalog table. This is not correct!");


        return n == 1;
    }


    /**
     * General function to read data, background and control plates. Returns a vector of {@link PlateData} objects
     * @param dataFileNames         Names for all the valid data files
     * @param controlFileNames      Names of control plates. Must be a subset of data files
     * @param nrow                  Number of rows in a plate
     * @param ncol                  Number of columns in a plate
     * @param useFilenameForBarcode Should the filename be used for barcode information. This is specific to Acumen plates where the barcode can't be read from the plate metadata
     * @return vector of {@link PlateData} objects for each file/plate copy
     * @throws IOException          wrapped exception error
     */
    public List<PlateData> readPlateData (String [] dataFileNames, String [] controlFileNames, int nrow, int ncol, boolean useFilenameForBarcode) throws IOException {

        // No background file list, so no plate gets the background flag.
        return readPlateData (dataFileNames, controlFileNames,null,nrow,ncol,useFilenameForBarcode);


    }


     /**
      * Plates come back in the order of dataFileNames, which loadPlateInfo relies on when it pairs
      * plates and file names by index. A null control or background list means no plate gets that
      * flag.
      */
     public List<PlateData> readPlateData (String [] dataFileNames, String [] controlFileNames, String[] backgroundFileNames, int nrow, int ncol, boolean useFilenameForBarcode) throws IOException {

        List<PlateData> plates = new ArrayList<PlateData>();

        PlateReader reader;

        switch (readerType) {

            case ENVISION:
                reader = new EnvisionReader();
                break;

            case INCELL:
                reader = new IncellReader();
                break;

             case ACUMEN:
                 reader = new AcumenReader();
                 // Acumen barcodes cannot be read from the plate metadata, so the filename is
                 // always used, whatever the caller passed.
                 useFilenameForBarcode = true;
                 break;

            default:
                throw new IOException("Invalid reader was specified");
        }

        for (String fileName : dataFileNames) {


            try {


                PlateData pd = reader.read(fileName,nrow,ncol,useFilenameForBarcode);

                if (controlFileNames != null) {


                    // Membership is tested on the file name string exactly as given in
                    // dataFileNames.
                    if (GuhaMisc.isInArray(controlFileNames,fileName) ){
                        pd.setIsControlPlate(true);
                    }

                }

                if (backgroundFileNames != null) {
                    if (GuhaMisc.isInArray(backgroundFileNames,fileName)) {
                        pd.setIsBackgroundPlate(true);
                    }

                }

                plates.add(pd);
            }
            catch(IOException e) {

                // The first unreadable file aborts the whole read; the message names that file and
                // keeps the cause.
                throw new IOException("IO error for " + fileName,e);

            }
        }

        return plates;
    }



    /**
     * Checks if a specific runset for a given assay already exists
     * @param protocolName       Name of the assay protocol e.g., Test1
     * @param runSet             Name of the runset  eg: Test Run 3 for protocol Test1
     *                           So each protocol can have more than one trial (replicate) of the same dataset
     * @return true if the runset already exists for the protocol
     * @throws SQLException SQL error
     */
    public boolean runsetExists (String protocolName, String runSet) throws SQLException{

        if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        // Every runset of the protocol is fetched and compared in Java with equals, so the match
        // is exact and case-sensitive.
        pst = conn.prepareStatement("select distinct runset from plate_info where protocol_name = ?");

        pst.setString(1,protocolName);
        ResultSet resultSet = pst.executeQuery();
        boolean ret = false;
        while (resultSet.next()) {


            String oldRunSet = resultSet.getString(1);

            if (runSet.equals(oldRunSet)) {

                ret = true;
                break;
            }
        }

        pst.close();

        return ret;

    }


    /**
     * Returns the assay_protocol_id for a pre-registered assay
     * @param protocolName    Name of the protocol
     * @return the assay-protocol id
     * @throws SQLException
     */
    public int getAssayProtocolId (String protocolName) throws SQLException{

        if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        pst = conn.prepareStatement("select assay_protocol_id from assay_protocol where protocol_name = ?");

        pst.setString(1,protocolName);
        resultSet = pst.executeQuery();

        // Only the first row is read; if protocol names repeat, the id returned depends on the
        // database's row order.
        resultSet.next();
        int assay_protocol_id = resultSet.getInt(1);

        pst.close();

        return assay_protocol_id;
    }


    /**
     * Create an entry for a new assay_protocol without cell line, as a non high-content, non follow up screen
     * @param assayName     Name of the assay
     * @param protocolName  Name of protocol
     * @param notes         Notes for an assay protocol
     * @param project       Project name
     * @return assay_protocol_id
     * @throws SQLException Wrapped SQL exception
     */
    public int loadAssayProtocol (String assayName, String protocolName, String notes, String project) throws SQLException {

        // Defaults: no cell line, not high-content, not follow-up.
        return loadAssayProtocol(assayName, protocolName, notes, project, null, false, false);

    }


    /**
     * Create an entry for a new assay_protocol in the needed tables and return the assay_protocol_id
     * @param assayName     Name of the assay (BIORAD, custom etc.)
     * @param protocolName  Name of protocol (receptor etc.)
     * @param notes         Notes for an assay protocol
     * @param project       Project name
     * @param cellLine      Cell line used in these experiments
     * @param highContent   true or false
     * @param followUp      Is this a follow up screen
     * @return assay_protocol_id
     * @throws SQLException Wrapped SQL exception
     */
    public int loadAssayProtocol (String assayName, String protocolName, String notes, String project, String cellLine, boolean highContent, boolean followUp) throws SQLException {


        if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        // The cell line must exist exactly once in cell_line, otherwise nothing is inserted.
        if (cellLine != null) {
            pst = conn.prepareStatement("select name from cell_line where name = ?");
            pst.setString(1,cellLine);
            ResultSet rs = pst.executeQuery();
            int n = 0;
            while (rs.next()) n++;
            if (n!=1) {
                pst.close();
                throw new SQLException("Invalid cell line specified: " + cellLine);
            }
            pst.close();
        }



        try {

            // The id comes from assay_protocol_id_seq; parameters 1-7 bind assay_name,
            // protocol_name, project, notes, cellline, hcs and followup in that order.
            pst = conn.prepareStatement("insert into assay_protocol (assay_protocol_id, assay_name, protocol_name, project, notes, cellline, hcs, followup) values(assay_protocol_id_seq.nextval,?,?,?,?,?,?,?)");

            
            if (notes != null) {
                pst.setCharacterStream(4, new StringReader(notes),notes.length());
            } else {
                pst.setNull(4, Types.VARCHAR);
            }

            pst.setString(1,assayName);
            pst.setString(2,protocolName);
            pst.setString(3,project);
            if (cellLine != null)
                pst.setString(5,cellLine);
            else pst.setNull(5,Types.VARCHAR);

            // hcs is stored as the text 'y'/'n' while followup is stored as the integer 1/0.
            pst.setString(6,highContent?"y":"n");
            pst.setInt(7,followUp?1:0);
            pst.executeUpdate();

        }
        finally {
            pst.close();
        }


        // The new id is read back by protocol and assay name; if that pair already existed, the
        // first row returned is used.
        pst = conn.prepareStatement("select assay_protocol_id from assay_protocol where protocol_name = ? and assay_name = ?");

        pst.setString(1,protocolName);
        pst.setString(2,assayName);
        resultSet = pst.executeQuery();

        resultSet.next();
        int assay_protocol_id = resultSet.getInt(1);


        pst.close();

        return assay_protocol_id;

    }


    /**
     * Load data input files for an assay protocol/run set.
     *
     * @param dataFileNames names of the data files
     * @param protocolName  protocol name
     * @param ignoreFileHash continue loading even if files with duplicate content were found
     * @throws java.sql.SQLException Wrapped SQL exception
     * @throws java.io.IOException   Wrapped IO exception
     */
    public void loadDataFiles(String[] dataFileNames, String protocolName, boolean ignoreFileHash) throws SQLException, IOException {


        if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        pst = conn.prepareStatement("insert into data_file(data_file_id, status, file_name, filehash, content, protocol_name, reader_name) values (data_file_seq.nextval, 'ok', ?,?,?,?,?)");

        // sanity check for unique file hash
        List<String> hashes = new ArrayList<String>();

        try {
            for (String fileName : dataFileNames) {



                pst.setString(1,fileName);
                // The hash is kept so duplicate content can be detected after the loop.
                String hashCode = GuhaMisc.getFileHashCode(fileName);
                hashes.add(hashCode);


                pst.setString(2, hashCode);


                File file = new File(fileName);
                // The length is cast to int, so it is correct only for files below 2 GB.
                try (FileInputStream in = new FileInputStream(fileName)) {
                    pst.setAsciiStream(3, in, (int) file.length());

                    pst.setString(4,protocolName);
                    pst.setString(5,"envision");
                    pst.executeUpdate();
                }

            }
        }
        finally {
            pst.close();
        }


        // The duplicate check runs after every file has been inserted, so raising here does not
        // remove those rows unless the caller rolls back.
        Set<String> uniqueHashes = new HashSet<String>(hashes);

        if (uniqueHashes.size() != hashes.size()) {

            if (!ignoreFileHash) {
                throw new IOException("Possibly duplicate files are being loaded. Exiting");

            }
            else System.out.println("WARNING: There were files with duplicate content. Will continue loading");

        }


    }

    
    /**
     * Loads the plate map (grid of X/P/N characters) to describe controls in an assay plate.
     * @param map   Control matrix of characters (X/P/N)
     * @param assay_protocol_id   Id of the assay-protocol entry
     * @param runSet runset id (e.g., 'Replicate 2') of a given assay
     * @throws SQLException    wrapped SQL exception
     */

     public void loadPLateMap (String [][] map, int assay_protocol_id, String runSet) throws SQLException {

          if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        // map is indexed [row][col] and must have at least one row. Each column becomes one
        // plate_map row whose label0..label(nrow-1) hold that column top to bottom; a 16x24 map
        // gives 24 inserts of 16 labels each.
        int ncol = map[0].length;
        int nrow = map.length;



        for (int i = 0; i < ncol; i++) {

            String s = "insert into plate_map (plate_map_id, assay_protocol_id, experiment_set, col_index, " +
            getLabels("label",nrow) + ") values (plate_map_seq.nextval, ?,?,?," + rep("?",",",nrow) + ")";

            pst = conn.prepareStatement(s);

            pst.setInt(1,assay_protocol_id);
            pst.setString(2, runSet);
            // col_index is 1-based.
            pst.setInt(3,i+1);

            for (int j = 0; j < nrow; j++) {
                pst.setString(4+j,map[j][i]);
            }

             pst.executeUpdate();
             pst.close();

        }
    }
  
    
    
    /**
     * Loads data for all plates in a plate reader file (for example an Envision multi plate file)
     *
     * @param plateData           information from all the plates in a reader
     * @param dataFileNames       the data files from which the plate data was read
     * @param protocolName        name of the protocol
     * @param runSet              name of the run set
     * @param assay_protocol_id   assay_protocol_id
     * @param format              Whether the file is in file-mode or plate mode
     *                            (from Constants class)
     * @param useFilenameForBarcode        Should the filename be used a barcode (ACUMEN plates)?
     * @param followUpPlates      is the file from follow up plates of a primary screen?
     * @throws java.sql.SQLException  wrapped SQL exception
     */
    public void loadPlateInfo(List<PlateData> plateData, String[] dataFileNames, String protocolName, String runSet, int assay_protocol_id, int format, boolean useFilenameForBarcode, boolean followUpPlates) throws SQLException {

        if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        // plateData and dataFileNames are paired by index, so the list must not be longer than the
        // array; the i-th plate is recorded against the i-th file.
        for (int i = 0; i < plateData.size(); i++) {

            PlateData pd = plateData.get(i);
            String plateid = pd.getPlateId().getBarcode();
            java.util.Date measureDate = pd.getMeasureDate();


            String filename = dataFileNames[i];

            // get file id

            pst = conn.prepareStatement("select data_file_id from data_file where protocol_name = ? and file_name = ?");

            // The data_file row must already exist, so loadDataFiles has to run before this
            // method.
            pst.setString(1,protocolName);
            pst.setString(2, filename);
            resultSet = pst.executeQuery();
            resultSet.next();
            int dataFileId = resultSet.getInt(1);

            pst.close();

            pst = conn.prepareStatement("insert into plate_info(plate_info_id, data_file_id, plate_id, protocol_name, assay_protocol_id, data_type, measure_time, runset, chamber_temp_start, chamber_temp_end, ambient_temp_start, ambient_temp_end, humidity_start, humidity_end, description, use_barcode, load_order, plate_type, imagepath) values (plate_info_seq.nextval,?,?,?,?,'custom',?, ?, ?,?,?,?,?,?, ?, ?,?,?,?)");

            pst.setInt(1,dataFileId);
            pst.setString(2, plateid);
            pst.setString(3,protocolName);
            pst.setInt(4,assay_protocol_id);
            // measureDate must not be null.
            pst.setTimestamp(5,new java.sql.Timestamp(measureDate.getTime()));
            pst.setString(6, runSet);

            // envision specific parameters
            if (pd instanceof EnvisionPlateData) {
                EnvisionPlateData epd = (EnvisionPlateData)pd;

                pst.setDouble(7, epd.getChamberTempStart());
                pst.setDouble(8, epd.getChamberTempEnd());
                pst.setDouble(9, epd.getAmbientStart());
                pst.setDouble(10, epd.getAmbientEnd());
                pst.setDouble(11, epd.getHumidityStart());
                pst.setDouble(12, epd.getHumidityEnd());
            } else {
                pst.setNull(7, Types.DOUBLE);
                pst.setNull(8, Types.DOUBLE);
                pst.setNull(9, Types.DOUBLE);
                pst.setNull(10, Types.DOUBLE);
                pst.setNull(11, Types.DOUBLE);
                pst.setNull(12, Types.DOUBLE);
            }

            // Priority is control, then background, then follow-up, then sample; a plate flagged
            // both control and background is stored as control.
            if (pd.isControlPlate()) {
                pst.setString(13, "control");
            }  else if (pd.isBackgroundPlate()) {
                pst.setString(13, "background");
            }  else if (followUpPlates) {
                pst.setString(13, "followup");
            }
            else {
                pst.setString(13, "sample");
            } 

            // use_barcode is 'n' when the plate id came from the filename and 'y' when it came
            // from the plate metadata.
            if (useFilenameForBarcode) {
                pst.setString(14, "n");
            }  else {
                pst.setString(14, "y");
            }
            // load_order is the 1-based position of the plate in the list.
            pst.setInt(15,i+1);
            pst.setInt(16,format);

            if (pd instanceof IncellPlateData) {
                 pst.setString(17,((IncellPlateData)pd).getImageStackPath());
            }
            else
                pst.setString(17,null);

            pst.executeUpdate();
            pst.close();
        }
    }


    /**
     * Loads all the data in a vector of plate data objects.
     * @param plateData  List of plate data objects
     * @param protocolName    Name of the protocol used to qualify each assay
     * @param assay_protocol_id   Id from the assay_protocol table
     * @param runset   name of the run set
     * @param ncol   number of columns per plate
     * @param nrow  number of rows per plate
     * @throws SQLException      wrapped SQL exception
     */
    public void loadPlateData(List<PlateData> plateData, String protocolName, int assay_protocol_id, String runset, int ncol, int nrow) throws SQLException {

        if (conn == null)
            throw new SQLException("Connection hasn't been specified");

        System.out.println("INFO: Loading plate data ");

        for (PlateData pdata  : plateData) {

            System.out.print(".");


            // Requires the plate_info row written by loadPlateInfo with the same barcode,
            // protocol, assay id and runset.
            pst = conn.prepareStatement("select plate_info_id from plate_info where plate_id = ? and protocol_name = ? and assay_protocol_id = ? and runset = ?");
            pst.setString(1,pdata.getPlateId().getBarcode());
            pst.setString(2,protocolName);
            pst.setInt(3,assay_protocol_id);
            pst.setString(4,runset);

            resultSet = pst.executeQuery();
            resultSet.next();
            int plate_info_id = resultSet.getInt(1);
            pst.close();

            // now load the good stuff

            String s = "insert into plate_data (plate_data_id, plate_info_id, col_index, layer_index, type_index, protocol_id," +
            getLabels("value",nrow) + ") values (plate_data_seq.nextval, ?,?,?,?,?," + rep("?",",",nrow) + ")";

            // One row per column per layer, with value0..value(nrow-1) holding that column's rows;
            // layer_index is 0-based while col_index is 1-based.
            for (int nlayer = 0; nlayer < pdata.getNumLayer(); nlayer++) {
                pst = conn.prepareStatement(s);

                Double[][] data = pdata.getData(nlayer);

                for (int i = 0; i < ncol; i++) {

                    pst.setInt(1,plate_info_id);
                    pst.setInt(2,i+1);
                    pst.setInt(3,nlayer);
                    pst.setInt(4, Constants.DATA_TYPE_RAW);
                    pst.setInt(5, assay_protocol_id);

                    for (int j = 0; j < nrow; j++) {

                        // NaN wells are stored as SQL NULL.
                        if (Double.isNaN(data[j][i])) {
                            pst.setNull(6+j, Types.DOUBLE);
                        }
                        else
                            pst.setDouble(6+j,data[j][i]);
                    }

                    pst.executeUpdate();
                    pst.clearParameters();
                }

                pst.close();

            }


            // Background presence is judged from layer 0 only, so once layer 0 has a value every
            // layer needs one as well.
            boolean hasBg = (pdata.getBackground(0) != null);

            PreparedStatement pst2 = null;
            // load layer information
             for (int i = 0; i < pdata.getNumLayer(); i++) {

                if (hasBg)
                    pst2 = conn.prepareStatement("insert into plate_layer (plate_layer_id,plate_info_id, type_index, layer_index, layer_name, description, background) values (plate_layer_seq.nextval,?,?,?,?,?,?)");
                else
                    pst2 = conn.prepareStatement("insert into plate_layer (plate_layer_id,plate_info_id, type_index, layer_index, layer_name, description) values (plate_layer_seq.nextval,?,?,?,?,?)");

                pst2.setInt(1,plate_info_id);
                pst2.setInt(2, Constants.DATA_TYPE_RAW);
                pst2.setInt(3,i);
                // incell has layer names filled out from the reader. so use those instead of the default
                if (pdata instanceof IncellPlateData || pdata instanceof AcumenPlateData) {
                    pst2.setString(4,pdata.getLayerNames()[i]);
                    pst2.setString(5,pdata.getLayerNames()[i]);

                }
               else {
                    // Readers other than InCell and Acumen get the names layer0, layer1, and so
                    // on.
                    pst2.setString(4,"layer"+i);
                    pst2.setString(5,"layer"+i);
                }
                if (hasBg)
                    pst2.setDouble(6,pdata.getBackground(i));


                try {
                    pst2.executeUpdate();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                    System.err.println("**ERROR: " + pdata.getPlateId() + " layer " + i + " " + pdata.getLayerNames()[i]);
                    // A failed layer insert ends the whole JVM with status -1, so callers cannot
                    // catch it.
                    System.exit(-1);
                }
                pst2.clearParameters();
                pst2.close();
                pst2 = null;

            }

        }

        System.out.println("");
    }



    // replicate a string - just an utility function
    private String rep (String sym, String delim, int n) {

        // Example: rep("?", ",", 3) gives "?,?,?"; n of zero or less gives an empty string.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < n; i++) {

            buffer.append(sym);
            if (i != n-1)
                buffer.append(delim);

        }

        return buffer.toString();

    }


    // internal method to return numbered column names (prefix0,prefix1,...) for an insert
    private String getLabels (String prefix, int n) {


        // Example: getLabels("value", 3) gives "value0,value1,value2"; the count must match the
        // rep placeholders in the same insert.
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < n; i++) {
            buffer.append(prefix).append(i);
            if (i != n-1)
                buffer.append(",");
        }

        return buffer.toString();

    }


    /**
     * Process the argument to read data files. This can either be a directory or a comma seperated list
     * of filenames
     *
     * @param arg argument to the command line
     * @return  array of filenames
     * @throws RnaiException   wrapper for file not existing exception
     */

    public String [] processDataFileNameArgument (String arg) throws RnaiException {

        List<String> ret = new ArrayList<String>();

        File file = new File(arg);
        // A directory contributes every entry it holds, subdirectories included, in the order
        // listFiles returns them.
        if (file.isDirectory()) {

            File[] files = file.listFiles();

            for (File f : files) {
                ret.add(f.getAbsolutePath());
            }
            
        }
        else {

            // Only the whole argument is trimmed, so a space after a comma becomes part of the
            // next name and that file fails the existence check.
            for (String s : arg.trim().split(",")) {
                File f = new File(s);
                if (!f.exists()) {
                    throw new RnaiException("File does not exist: " + f.getName());
                }

                ret.add(f.getAbsolutePath());
            }

        }

        return ret.toArray(new String[0]);

    }


    public int loadFollowupPlateConcentrations (List<Object[]> rows, String protocolName) throws SQLException {

        if (conn == null)
            throw new SQLException("Connection hasn't been specified");


        // The insert has no column list, so values bind by table column position. row[0] and
        // row[1] must be Strings and row[2] a non-null Float, or the cast or unboxing throws.
        PreparedStatement pst = conn.prepareStatement("insert into follow_plate values (?, ?, ?, ?)");
        int ninserted = 0;
        try {
            for (Object[] row : rows) {

                pst.setString(1,(String)row[0]);
                pst.setString(2,(String) row[1]);
                pst.setFloat(3,(Float)row[2]);
                pst.setString(4,protocolName);
                // Returns the sum of update counts over all rows.
                ninserted += pst.executeUpdate();
                pst.clearParameters();
            }
        }
        finally {
            pst.close();
        }

        return ninserted;

    }


    /**
     * Loads one runset of a screen into the warehouse of OracleConnection.connectToRnai():
     * PROTOCOL ASSAY PROJECT RUNSET READER DATA CONTROLS BACKGROUNDS MAP ROWS COLS. DATA, CONTROLS
     * and BACKGROUNDS are a folder or a comma list of files, and "-" stands for none (also for
     * MAP). A new protocol is registered first; a runset that exists already is refused. Nothing
     * is committed unless every step succeeds.
     */
    public static void main (String[] args) throws Exception {

        if (args.length != 11) {
            System.err.println("Usage: DataLoader PROTOCOL ASSAY PROJECT RUNSET READER DATA CONTROLS BACKGROUNDS MAP ROWS COLS");
            System.exit(1);
        }
        String protocol = args[0], runset = args[3];
        int nrow = Integer.parseInt(args[9]), ncol = Integer.parseInt(args[10]);

        DataLoader loader = new DataLoader();
        loader.setReaderType(args[4]);
        String[] dataFiles = loader.processDataFileNameArgument(args[5]);
        String[] controls = args[6].equals("-") ? null : loader.processDataFileNameArgument(args[6]);
        String[] backgrounds = args[7].equals("-") ? null : loader.processDataFileNameArgument(args[7]);

        Connection conn = OracleConnection.connectToRnai();
        try {
            conn.setAutoCommit(false);
            loader.setConnection(conn);
            int id = new DBUtils(conn).getProtocolId(protocol) == -1
                ? loader.loadAssayProtocol(args[1], protocol, null, args[2], null, loader.readerType == ReaderType.INCELL, false)
                : loader.getAssayProtocolId(protocol);
            if (loader.runsetExists(protocol, runset))
                throw new RnaiException("Runset " + runset + " already exists for " + protocol);

            loader.loadDataFiles(dataFiles, protocol, false);
            // Only EnVision files carry their barcode; the other readers take it from the file name.
            boolean useFilename = loader.readerType != ReaderType.ENVISION;
            List<PlateData> plates = loader.readPlateData(dataFiles, controls, backgrounds, nrow, ncol, useFilename);
            loader.loadPlateInfo(plates, dataFiles, protocol, runset, id, nrow * ncol, useFilename, false);
            loader.loadPlateData(plates, protocol, id, runset, ncol, nrow);
            if (!args[8].equals("-")) {
                PlateMap map = new PlateMap(nrow, ncol);
                map.readFromFile(args[8]);
                loader.loadPLateMap(map.getMap(), id, runset);
            }
            conn.commit();
            System.out.println("Loaded " + plates.size() + " plates into " + protocol + " / " + runset);
        }
        finally {
            conn.close();
        }
    }
}
