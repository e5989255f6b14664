/*
 * Stand-in for Oracle's oracle.sql.BLOB (the ojdbc driver needs an Oracle server, which cannot be
 * had): a java.sql.Blob over the connection's own LOB, as the Oracle driver stand-in hands out.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public class BLOB implements Blob {
    public static final int DURATION_SESSION = 10;
    private final Blob blob;

    public BLOB(Blob blob) {
        this.blob = blob;
    }

    public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new BLOB(conn.createBlob());
    }

    /**
     * The size of the chunks a copy loop should read.
     */
    public int getBufferSize() {
        return 8192;
    }

    public long length() throws SQLException { return blob.length(); }
    public byte[] getBytes(long pos, int length) throws SQLException { return blob.getBytes(pos, length); }
    public InputStream getBinaryStream() throws SQLException { return blob.getBinaryStream(); }
    public InputStream getBinaryStream(long pos, long length) throws SQLException { return blob.getBinaryStream(pos, length); }
    public long position(byte[] pattern, long start) throws SQLException { return blob.position(pattern, start); }
    public long position(Blob pattern, long start) throws SQLException { return blob.position(pattern, start); }
    public int setBytes(long pos, byte[] bytes) throws SQLException { return blob.setBytes(pos, bytes); }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { return blob.setBytes(pos, bytes, offset, len); }
    public OutputStream setBinaryStream(long pos) throws SQLException { return blob.setBinaryStream(pos); }
    public void truncate(long len) throws SQLException { blob.truncate(len); }
    public void free() throws SQLException { blob.free(); }
}
