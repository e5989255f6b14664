package gov.nih.ncgc.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small static helpers shared by the readers, the loader and the database utilities.
 */
public class GuhaMisc {

    /**
     * EnVision exports stamp each plate like "11/9/2009 2:52:13 PM".
     */
    static final String ENVISION_DATE = "M/d/yyyy h:mm:ss a";

    /**
     * InCell exports give the date ("7/22/2009") and the 24-hour time ("14:05:33") on two lines.
     */
    static final String INCELL_DATE = "M/d/yyyy H:mm:ss";

    public static boolean isInArray (String[] arr, String s) {
        for (String a : arr) {
            if (a.equals(s))
                return true;
        }
        return false;
    }

    /**
     * Hex MD5 digest of the file's content, so files with the same content get the same code.
     */
    public static String getFileHashCode (String fileName) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream is = new FileInputStream(fileName)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static Date processEnvisionDate (String date) throws IOException {
        return parseDate(date.trim(), ENVISION_DATE);
    }

    public static Date processIncellDate (String date, String time) throws IOException {
        return parseDate(date.trim() + " " + time.trim(), INCELL_DATE);
    }

    private static Date parseDate (String text, String pattern) throws IOException {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        }
        catch (ParseException e) {
            throw new IOException("Invalid date: " + text, e);
        }
    }

    /**
     * Rounds half up to the given number of decimals, e.g. round(1.005, 1) gives 1.0.
     */
    public static double round (double value, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(value * f) / f;
    }

    public static String join (String[] parts, String delim) {
        return String.join(delim, parts);
    }

    public static String join (List<String> parts, String delim) {
        return String.join(delim, parts);
    }

    /**
     * [i][j] becomes [j][i]; every row must be as long as the first.
     */
    public static double[][] transpose (double[][] a) {
        double[][] t = new double[a.length == 0 ? 0 : a[0].length][a.length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < t.length; j++) {
                t[j][i] = a[i][j];
            }
        }
        return t;
    }

    public static String[][] transpose (String[][] a) {
        String[][] t = new String[a.length == 0 ? 0 : a[0].length][a.length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < t.length; j++) {
                t[j][i] = a[i][j];
            }
        }
        return t;
    }
}
