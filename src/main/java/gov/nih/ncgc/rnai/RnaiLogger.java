/*
 * Keeps one process-wide, in-memory list of log lines behind static methods. Each message is
 * stored with a level prefix. Callers read the log back as the live list, a joined string, a count
 * or the last entry. initLog adds a timestamped start line, and clearLog empties the list that
 * every caller shares.
 */
package gov.nih.ncgc.rnai;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p/>
 * A simple implementation of a logger
 */
public class RnaiLogger {
    public enum LogLevel {
        INFO, WARN, FATAL, ERROR, DEBUG
    }

    /**
     * Shared by every caller of this class; getLog() hands out this same list, so changes made
     * through it show up in later reads.
     */
    protected static List<String> loglist = new ArrayList<String>();

    public static void initLog() {
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        addMessage("Logging started " + sdf.format(new Date()));
    }

    public static void clearLog() {
        loglist.clear();
    }

    public static void addMessage(String msg, LogLevel level) {
        String prefix = "INFO:";
        switch (level) {
            case WARN:
                prefix = "WARN:";
                break;
            // ERROR falls through to the FATAL case, so both levels are stored with the "FATAL:"
            // prefix; INFO, and anything else, keeps the "INFO:" default.
            case ERROR:
            case FATAL:
                prefix = "FATAL:";
                break;
            case DEBUG:
                prefix = "DEBUG:";
                break;
            default:
        }
        loglist.add(prefix + msg);
    }

    public static void addMessage(String msg) {
        addMessage(msg, LogLevel.INFO);
    }

    public static List<String> getLog() {
        return loglist;
    }

    /**
     * Puts delim between entries but not after the last one, and a null delim means a newline;
     * e.g. entries "INFO:a" and "WARN:b" with ";" give "INFO:a;WARN:b", and an empty log gives "".
     */
    public static String getLog(String delim) {
        if (delim == null)
            delim = "\n";
        StringBuffer sb = new StringBuffer();
        if (loglist.size() > 0) {
            for (int i = 0; i < loglist.size() - 1; ++i)
                sb.append(loglist.get(i)).append(delim);
            sb.append(loglist.get(loglist.size() - 1));
        }
        return sb.toString();
    }

    public static int getLogSize() {
        return loglist.size();
    }

    /**
     * Needs at least one message; on an empty log the index is -1 and get throws
     * IndexOutOfBoundsException.
     */
    public static String getLatestMessage() {
        return loglist.get(loglist.size() - 1);
    }
}
