/*
 * Reads plate, assay, job, site and image-location records from the HCS Oracle database and
 * returns them as JSON strings, id lists or image objects, and tiles images into a montage. All
 * instances share one static connection, opened on demand by makeConnection with auto-commit off.
 * getJobStatus, getPlates and getAssays close it when they finish. The site, plate-id, wavelength
 * and image lookups leave it open for follow-up calls until closeConnection is called. A barcode
 * or plate name is resolved to a numeric plate id by getMXPlateId, which gives -1 when nothing
 * matches.
 */
package gov.nih.ncgc.imaging;

import com.fasterxml.jackson.databind.ObjectMapper;

import gov.nih.ncgc.util.OracleConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MolDevUtils {

    /**
     * Null means closed; makeConnection and closeConnection both keep to this, so any method can
     * reopen it after another has closed it.
     */
    private static Connection conn = null;
    /**
     * Static, so each new instance replaces the image root for every instance.
     */
    private static String repo = null;


    public MolDevUtils(String repo) {
        MolDevUtils.repo = repo;
    }


    /**
     * Reuses the open connection if there is one, so nested lookups such as getWavelengths calling
     * getMXPlateId share a single session.
     */
    private void makeConnection() throws SQLException {
        if (conn != null) {
            return;
        }
        conn = OracleConnection.connectToHcs();
        conn.setAutoCommit(false);
    }


    /**
     * Resetting to null lets the next makeConnection open a fresh connection.
     */
    public void closeConnection() throws SQLException {
        if (conn != null) {
            conn.close();
            conn = null;
        }
    }


    /**
     * Joins jobs to assay profiles and to plates; the plate id is the first double-quoted run of
     * digits in source_data with the quotes stripped, so source_data holding "4464" joins to plate
     * 4464. Jobs with no such match drop out of the inner join.
     */
    public String getJobStatus() throws SQLException, IOException {

        makeConnection();

        PreparedStatement pst = conn.prepareStatement("select job_id, job_queue.assay_profile_id, status, progress, assay_name, settings_name, plates.plate_name " +
                "from job_queue, assay_profile, plates " +
                " where job_queue.assay_profile_id = assay_profile.assay_profile_id " +
                " and plates.plate_id = replace(REGEXP_SUBSTR(source_data, '\"[0-9]*\"'), '\"')");

        ResultSet rs = pst.executeQuery();

        List<MolDevJobStatus> statuses = new ArrayList<>();
        while (rs.next()) {
            statuses.add(new MolDevJobStatus(rs.getInt("job_id"),
                    rs.getInt("assay_profile_id"),
                    rs.getString("plate_name"),
                    rs.getString("assay_name"),
                    rs.getString("status"),
                    rs.getString("progress")));
        }
        pst.close();
        // Closes the shared connection, so a caller chaining other lookups after this one starts a
        // new session.
        closeConnection();
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(statuses);
    }

    /**
     * Lists every plate ordered by plate_id as a JSON array; an empty table gives "[]".
     */
    public String getPlates() throws SQLException, IOException {
        makeConnection();

        PreparedStatement pst = conn.prepareStatement("select plate_id, plate_name, plate_description, time_created, global_id from plates order by plate_id");
        ResultSet rs = pst.executeQuery();

        List<MolDevPlate> plates = new ArrayList<>();
        while (rs.next()) {
            plates.add(new MolDevPlate(rs.getString("plate_name"),
                    rs.getString("plate_description"),
                    rs.getString("global_id"),
                    rs.getDate("time_created"),
                    rs.getInt("plate_id")));
        }
        pst.clearParameters();
        pst.close();
        closeConnection();
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(plates);
    }



    /**
     * Return MX site ids for a given plate and row/col
     *
     * @param plateIdentifier The barcode or plate name e.g., "bcm00364.1"
     * @param row A ligne by using 1 for row A
     * @param col A colonne by using 1 for colum 1
     */
    public List<Long> getSiteIds(String plateIdentifier, int row, int col) throws SQLException {
        return getSiteIds(getMXPlateId(plateIdentifier), row, col);
    }



    /**
     * WELL_X is bound to the column and WELL_Y to the row, so row 1, col 1 asks for well A1. Sites
     * come back in site_id order, and the connection stays open.
     */
    public List<Long> getSiteIds(Long mxPlateId, int row, int col) throws SQLException {

        makeConnection();
        PreparedStatement pst = conn.prepareStatement("select SITE_ID FROM MDCSTORE.SITE where PLATE_ID = ? AND WELL_X = ? AND WELL_Y = ? order by site_id");
        pst.setLong(1, mxPlateId);
        pst.setInt(2, col);
        pst.setInt(3,row);
        ResultSet rs = pst.executeQuery();
        List<Long> ret = new ArrayList<>();
        while (rs.next()) {
            ret.add(rs.getLong(1));
        }
        pst.close();
        return ret;
    }

    /**
     * An exact barcode match on rows with to_delete = 0 is tried first. The second query has no
     * to_delete condition. If several rows match, the last one read wins.
     */
    public Long getMXPlateId(String identifier) throws SQLException {
        makeConnection();
        PreparedStatement pst = conn.prepareStatement("select plate_id from plates where barcode = ? and to_delete = 0");
        pst.setString(1, identifier);
        ResultSet rs = pst.executeQuery();
        long mxPlateId = -1;
        while (rs.next()) {
            mxPlateId = rs.getLong(1);
        }
        pst.close();
        // no barcode match: fall back to a plate name search
        if (mxPlateId == -1) {
            pst = conn.prepareStatement("select plate_id from plates where UPPER(PLATE_NAME) like UPPER(?)");
            // A case-insensitive substring match on the name, in which any % or _ in the
            // identifier acts as a LIKE wildcard; for example, the _ in "IXM137183_4464" matches
            // any single character.
            pst.setString(1, "%" + identifier + "%");
            rs = pst.executeQuery();
            while (rs.next()) {
                mxPlateId = rs.getLong(1);
            }
            pst.close();
        }
        // Stays -1 when neither query finds a row, and callers test for that value.
        return mxPlateId;

    }


    /**
     * Includes the to_delete flag of each assay, so deleted assays are still listed, ordered by
     * assay_id.
     */
    public String getAssays() throws SQLException, IOException {
        makeConnection();

        PreparedStatement pst = conn.prepareStatement("select assay_id, assay_name, settings_name, table_id, shape_table_name, to_delete from assays order by assay_id");
        ResultSet rs = pst.executeQuery();

        List<MolDevAssay> assays = new ArrayList<>();
        while (rs.next()) {
            assays.add(new MolDevAssay(rs.getString("assay_name"),
                    rs.getString("settings_name"),
                    rs.getString("table_id"),
                    rs.getString("shape_table_name"),
                    rs.getInt("assay_id"),
                    rs.getInt("to_delete")));

        }
        pst.close();
        closeConnection();
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(assays);

    }


    /**
     * Gives null rather than an empty list when the plate cannot be resolved. Otherwise it gives
     * the distinct image-source descriptions over all sites of the plate. Because of the left
     * outer join, an image with no matching source adds a null entry.
     */
    public List<String> getWavelengths(String plateIdentifier) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        makeConnection();
        Long mxPlateId = getMXPlateId(plateIdentifier);
        if (mxPlateId == -1) {
            return null;
        }

        PreparedStatement pst = conn.prepareStatement("select distinct IMS.SOURCE_DESCRIPTION from MDCSTORE.SITE S, MDCSTORE.SERIES_INFO SER, MDCSTORE.PLATE_IMAGES PIM left outer join MDCSTORE.IMAGE_SOURCE IMS on PIM.IMAGE_SOURCE_ID = IMS.IMAGE_SOURCE_ID where S.PLATE_ID = ? and S.SITE_ID = PIM.SITE_ID and SER.SERIES_ID = PIM.SERIES_ID");

        pst.setLong(1, mxPlateId);
        ResultSet rs = pst.executeQuery();

        List<String> wavelengths = new ArrayList<>();
        while (rs.next()) {
            wavelengths.add(rs.getString(1));
        }
        pst.close();
        return wavelengths;
    }


    /**
     * @param plateIdentifier Barcode or plate name
     */
    public MolDevImage getMolDevImage(String plateIdentifier, int row, int col, String wavelength, Long site) throws SQLException {
        return getMolDevImage(getMXPlateId(plateIdentifier), row, col, wavelength, site);
    }


    /**
     * Rejects the -1 "not found" id before querying. The wavelength is compared
     * case-insensitively. If several rows match, the paths from the last row are kept. If none
     * match, the image has its repo set but no paths.
     */
    public MolDevImage getMolDevImage(Long mxPlateId, int row, int col, String wavelength, Long site) throws SQLException {

        if (mxPlateId == -1) {
            throw new SQLException("Invald MX plate id was specified");
        }

        makeConnection();

        PreparedStatement pst = conn.prepareStatement("select PID.OBJ_ID, FL.SERVER_NAME, FL.SERVER_ROOT, FL.DIRECTORY, PID.OBJ_SERVER_NAME , PID.THUMB_SERVER_NAME " +
                "FROM MDCSTORE.SITE SI, MDCSTORE.PLATE_IMAGE_DATA PID, MDCSTORE.PLATE_IMAGES PIM, MDCSTORE.IMAGE_SOURCE IMS, MDCSTORE.FILE_LOCATION FL " +
                "where FL.LOCATION_ID = PID.LOCATION_ID and PID.OBJ_ID = PIM.IMAGE_ID and PIM.IMAGE_SOURCE_ID = IMS.IMAGE_SOURCE_ID and UPPER(IMS.SOURCE_DESCRIPTION) = UPPER(?) and PIM.SITE_ID = SI.SITE_ID and SI.SITE_ID = ? " +
                "and SI.PLATE_ID = ? and SI.WELL_X = ? and SI.WELL_Y = ?");
        pst.setString(1, wavelength);
        pst.setLong(2, site);
        pst.setLong(3, mxPlateId);
        pst.setInt(4, col);
        pst.setInt(5,row);

        ResultSet rs = pst.executeQuery();

        MolDevImage image = new MolDevImage();
        image.setRepo(repo);
        while (rs.next()) {
            String location = rs.getString("DIRECTORY");
            // The stored directory uses backslashes; these become the platform separator, so
            // "\store\a" becomes "/store/a" on Unix.
            location = location.replace("\\", File.separator);
            String obj = rs.getString("OBJ_SERVER_NAME");
            String thumb = rs.getString("THUMB_SERVER_NAME");

            // The repo is joined directly to the directory with no separator added, so repo
            // "/data" plus "/store/a" plus object "x.tif" gives "/data/store/a/x.tif".
            image.setImagePath(repo + location + File.separator + obj);
            image.setThumbPath(repo + location + File.separator + thumb);

        }
        pst.close();
        return image;
    }


    /**
     * Loads the full-size image of each entry in list order and passes them to ImageMosaic.mosaic
     * together with a column count.
     */
    public BufferedImage getMontage(List<MolDevImage> images) throws IOException {
        List<BufferedImage> imageList = new ArrayList<BufferedImage>();
        for (MolDevImage image : images) {
            imageList.add(image.getImage());
        }
        BufferedImage[] imageArray = imageList.toArray(new BufferedImage[0]);
        // The column count is floor(sqrt(n)): 9 images give 3, 10 give 3, 2 give 1, and an empty
        // list gives 0.
        int ncol = (int) Math.floor(Math.sqrt(images.size()));
        return ImageMosaic.mosaic(ncol, imageArray);
    }


    /**
     * Same tiling as getMontage, but built from each entry's thumbnail.
     */
    public BufferedImage getThumbnailMontage(List<MolDevImage> images) throws IOException {
        List<BufferedImage> imageList = new ArrayList<BufferedImage>();
        for (MolDevImage image : images) {
            imageList.add(image.getThumbnail());
        }
        BufferedImage[] imageArray = imageList.toArray(new BufferedImage[0]);
        int ncol = (int) Math.floor(Math.sqrt(images.size()));
        return ImageMosaic.mosaic(ncol, imageArray);
    }


    /**
     * Command-line run: it takes the repo from the first argument or a default, resolves one
     * plate, prints its wavelengths and the sites of well A1, then fetches one image per site at
     * the first wavelength and writes their montage to new.png in the working directory.
     */
    public static void main(String[] args) throws IllegalAccessException, SQLException, ClassNotFoundException, InstantiationException, IOException {

        String repo = "/Volumes/NCGCHCS/ImageStore";
        if (args.length > 0) {
            repo = args[0];
        }
        System.out.println("repo = " + repo);
        MolDevUtils mdu = new MolDevUtils(repo);
        String pid = "IXM137183_4464";

        long mxPlateId = mdu.getMXPlateId(pid);
        System.out.println("mxPlateId = " + mxPlateId);

        List<String> wls = mdu.getWavelengths(pid);
        if (wls == null) {
            System.out.println("No wavelengths found for " + pid);
        } else {
            for (String wl : wls) {
                System.out.println("WL: " + wl);
            }
        }

        List<Long> siteids = mdu.getSiteIds(pid, 1, 1);

        System.out.println(siteids.size() + " sites for 1,1 on " + pid);

        List<MolDevImage> images = new ArrayList<MolDevImage>();
        for (Long siteid : siteids) {
            System.out.print("\tsiteid = " + siteid + "  ");
            // Uses the numeric-id overload, so the plate lookup already done is not repeated for
            // each site.
            MolDevImage image = mdu.getMolDevImage(mxPlateId, 1, 1, wls.get(0), siteid);
            images.add(image);
            System.out.println("\t" + image.getImagePath());

        }

        BufferedImage montage = mdu.getMontage(images);
        File pngfile = new File("new.png");
        ImageIO.write(montage, "png", pngfile);

        System.exit(-1);

    }

}
