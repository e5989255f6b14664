/*
 * Stand-in for Oracle's JDBC thin driver (ojdbc needs an Oracle server, which cannot be had here).
 * It takes jdbc:oracle:thin:@host:port:SID URLs and hands on to H2 in MODE=Oracle: one database
 * file per SID in the folder named by the system property oracle.standin.dir (default "db"),
 * opened with AUTO_SERVER=TRUE so several processes share it. Host and port are not dialled.
 * As Oracle's driver does, executeQuery on an INSERT, UPDATE, DELETE or MERGE runs it and returns
 * an empty result set, and getBlob/getClob give oracle.sql.BLOB/CLOB.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import org.h2.tools.SimpleResultSet;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern DML = Pattern.compile("^\\s*(insert|update|delete|merge)\\b.*",
                                                       Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String sid = url.substring(Math.max(url.lastIndexOf(':'), url.lastIndexOf('/')) + 1);
        File file = new File(System.getProperty("oracle.standin.dir", "db"), sid);
        Connection conn = new org.h2.Driver().connect("jdbc:h2:" + file.getAbsolutePath()
                                                      + ";MODE=Oracle;AUTO_SERVER=TRUE", info);
        return wrap(conn, Connection.class, null);
    }

    /**
     * A proxy of target that wraps the statements and result sets it hands out; sql is the text
     * of a prepared statement.
     */
    @SuppressWarnings("unchecked")
    private static <T> T wrap(Object target, Class<T> type, String sql) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("executeQuery")) {
                String text = args == null ? sql : (String) args[0];
                if (text != null && DML.matcher(text).matches()) {
                    if (args == null) {
                        ((PreparedStatement) target).executeUpdate();
                    } else {
                        ((Statement) target).executeUpdate(text);
                    }
                    return new SimpleResultSet();
                }
            }
            Object result = invoke(target, method, args);
            if (result instanceof Blob && !(result instanceof BLOB)) {
                return new BLOB((Blob) result);
            }
            if (result instanceof Clob && !(result instanceof CLOB)) {
                return new CLOB((Clob) result);
            }
            if (method.getName().equals("prepareStatement")) {
                return wrap(result, PreparedStatement.class, (String) args[0]);
            }
            if (result instanceof Statement || result instanceof ResultSet) {
                return wrap(result, method.getReturnType(), null);
            }
            return result;
        };
        return (T) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
