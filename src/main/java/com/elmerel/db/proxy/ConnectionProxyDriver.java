package com.elmerel.db.proxy;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * The ConnectionProxyDriver is a Java SQL Driver that mimics the functionality
 * of a normal driver interface No connections can actually be created with the
 * ConnectionProxy, but this does the registration and the creation of special
 * ConnectionProxy connections. The ConnectionProxy uses databases in URL format
 * to delineate the connections that are multiplexed
 * 
*/
public class ConnectionProxyDriver implements Driver {
    static {
        try {
            // Loading this class registers the driver with DriverManager. A registration failure
            // is ignored, and the driver then simply won't be found.
            DriverManager.registerDriver(new ConnectionProxyDriver());
        } catch (Exception ex) {
        }
    }
    /**
     * A full URL is the prefix followed by two inner JDBC URLs joined by ';'. For example,
     * "jdbc:britannica:proxy:jdbc:a:x;jdbc:b:y" has main "jdbc:a:x" and update "jdbc:b:y".
     */
    private static String URL_PREFIX = "jdbc:britannica:proxy:";
    private static int URL_PREFIX_LEN = URL_PREFIX.length();
    private static String CONNECTION_SEPARATOR = ";";
    private static int MAJOR_VERSION = 1;
    private static int MINOR_VERSION = 0;

    /**
     * Returns <code>true</code> if a valid <code>Connection</code> can be
     * opened to the given <code>url</code>, <code>false</code> otherwise.
     * 
     * @param url
     *            the database url of the form <code>jdbc<i>:urlpart:</i></code><i>subprotocol</i>
     *            e.g. <code>jdbc:odbc:wombat</code>
     * @return <code>true</code> if it is possible to open a working
     *         connection
     * @exception SQLException
     *                An exception occrred while samling the JDBC connection
     */
    public boolean acceptsURL(String url) throws SQLException {
        try {
            // A null url lands in the catch below and is reported as not accepted, not as an
            // error.
            if (!url.startsWith(URL_PREFIX)) {
                return false;
            }
        } catch (NullPointerException npe) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(
                url.substring(URL_PREFIX_LEN), CONNECTION_SEPARATOR);
        // StringTokenizer skips empty tokens, so "a;;b" still counts as two. Tokens after the
        // second are accepted here but ignored by connect.
        return st.countTokens() >= 2;

    }

    /**
     * Opens a multiplexed connection for connecting to the database, will
     * multiplex the URLs configured in the database URL. If this is Not a
     * multiplexed connection URL, this will return null
     * 
     * @param url
     *            the database URL
     * @param info
     *            ignored for this implementation
     * @exception SQLException
     *                if an SQLException occurs looking up the connection
     */
    public Connection connect(String url, Properties info) throws SQLException {
        Connection connection = null;
        // A URL that does not match returns null, as the Driver contract requires, so
        // DriverManager can try other drivers.
        if (acceptsURL(url)) {
            try {
                StringTokenizer st = new StringTokenizer(
                        url.substring(URL_PREFIX_LEN), CONNECTION_SEPARATOR);
                // The first token is passed as mainDB and the second as updateDB. ConnectionProxy
                // opens the second one as its primary.
                String mainDB = st.nextToken();
                String updateDB = st.nextToken();
                connection = new ConnectionProxy(mainDB, updateDB);
            } catch (NullPointerException npe) {
                // The NullPointerException is rethrown as an SQLException so callers see the JDBC
                // error type.
                throw new SQLException(npe.toString());
            }
        }
        return connection;
    }

    /**
     * Returns the major version number of the driver.
     * 
     * @return The major version number
     */
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Returns the minor version number
     * 
     * @return the minor version number
     */
    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the properties in an array. There are no properties in this
     * implementation
     * 
     * @param url
     *            the URL of the database
     * @param info
     *            a proposed list of tag/value pairs that will be sent on
     *            connect open
     * @return An array of DriverPropertyInfo objects describing possible
     *         properties
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        // The driver has no properties, and info is never read by connect.
        return new DriverPropertyInfo[] {};
    }

    /**
     * This is always true
     * 
     * @return true
     * 
     */
    public boolean jdbcCompliant() {
        return true;
    }
}
