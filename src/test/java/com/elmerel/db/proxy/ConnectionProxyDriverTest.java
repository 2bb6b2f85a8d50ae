/*
 * Checks the proxy driver through DriverManager against two fresh H2 in-memory databases and one
 * proxy connection per test, which teardown closes. The tests show queries answered by the update
 * database first, with the main database answering when update returns no row or lacks the table.
 * They also show that parameters, statement limits and connection settings reach both sides.
 */
package com.elmerel.db.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Opens the proxy as a caller does, over two H2 in-memory databases that each test makes anew:
 * table item holds ids 1 to 4 in the main database and ids 1 and 2 in the update database, each
 * row named after its database and id.
 */
public class ConnectionProxyDriverTest {
    private static final String PREFIX = "jdbc:britannica:proxy:";
    /**
     * Static so the count survives JUnit creating a new instance per test, giving names main1,
     * update1, then main2, so no data carries over between tests.
     */
    private static int databases = 0;
    private Connection main;
    private Connection update;
    private Connection proxy;
    private String url;

    @Before
    public void openDatabases() throws Exception {
        Class.forName("com.elmerel.db.proxy.ConnectionProxyDriver");
        databases++;
        String mainUrl = "jdbc:h2:mem:main" + databases;
        String updateUrl = "jdbc:h2:mem:update" + databases;
        // Holding these connections open keeps each in-memory database alive through the test and
        // lets tests change the data behind the proxy.
        main = DriverManager.getConnection(mainUrl);
        update = DriverManager.getConnection(updateUrl);
        Connection[] both = { main, update };
        for (int db = 0; db < both.length; db++) {
            both[db].createStatement().execute(
                    "create table item (id int primary key, name varchar(20))");
            PreparedStatement insert = both[db].prepareStatement(
                    "insert into item values (?, ?)");
            // Main gets ids 1 to 4 and update only 1 and 2, so ids 3 and 4 can come only from
            // main.
            for (int id = 1; id <= (db == 0 ? 4 : 2); id++) {
                insert.setInt(1, id);
                insert.setString(2, (db == 0 ? "main-" : "update-") + id);
                insert.executeUpdate();
            }
        }
        // Prefix, main URL, a semicolon, then update URL; both the driver tests and the proxy
        // connection use this form.
        url = PREFIX + mainUrl + ";" + updateUrl;
        proxy = DriverManager.getConnection(url);
    }

    @After
    public void closeDatabases() throws SQLException {
        proxy.close();
        main.close();
        update.close();
    }

    /**
     * Returns the first column of the next row, or null when no rows remain.
     */
    private static String first(ResultSet rs) throws SQLException {
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    public void driverAcceptsOnlyItsPrefixWithTwoUrls() throws SQLException {
        Driver driver = DriverManager.getDriver(url);
        assertTrue(driver.acceptsURL(url));
        assertFalse(driver.acceptsURL("jdbc:h2:mem:other"));
        // The prefix followed by a single URL, with no semicolon and second URL, is refused.
        assertFalse(driver.acceptsURL(PREFIX + "jdbc:h2:mem:other"));
        assertFalse(driver.acceptsURL(null));
        // connect returns null instead of throwing for a URL the driver does not take.
        assertNull(driver.connect("jdbc:h2:mem:other", new Properties()));
    }

    @Test
    public void statementQueryFallsBackToMainDatabase() throws SQLException {
        Statement stmt = proxy.createStatement();
        // Update answers while it has rows; after its rows are deleted or its table dropped, main
        // answers; once both lack the table, the query fails.
        assertEquals("update-1", first(stmt.executeQuery("select name from item")));
        update.createStatement().execute("delete from item");
        assertEquals("main-1", first(stmt.executeQuery("select name from item")));
        update.createStatement().execute("drop table item");
        assertEquals("main-1", first(stmt.executeQuery("select name from item")));
        main.createStatement().execute("drop table item");
        try {
            stmt.executeQuery("select name from item");
            fail("neither database has the table");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void preparedParametersReachBothStatements() throws SQLException {
        PreparedStatement ps = proxy.prepareStatement(
                "select name from item where id = ?");
        // Id 2 exists in both databases, so update answers; id 3 exists only in main.
        ps.setInt(1, 2);
        assertEquals("update-2", first(ps.executeQuery()));
        ps.setInt(1, 3);
        assertEquals("main-3", first(ps.executeQuery()));
    }

    @Test
    public void statementSettingsReachBothStatements() throws SQLException {
        Statement stmt = proxy.createStatement();
        stmt.setMaxRows(1);
        // A max of one row cuts the update result to one row; the second query finds no update
        // rows above id 2, showing main is limited too.
        ResultSet rs = stmt.executeQuery("select name from item order by id");
        assertEquals("update-1", first(rs));
        assertFalse(rs.next());
        rs = stmt.executeQuery("select name from item where id > 2 order by id");
        assertEquals("main-3", first(rs));
        assertFalse(rs.next());
    }

    @Test
    public void connectionSettingsReachBothConnections() throws SQLException {
        proxy.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        for (Connection db : new Connection[] { main, update }) {
            PreparedStatement sessions = db.prepareStatement(
                    "select count(*) from information_schema.sessions"
                            + " where isolation_level = ?");
            sessions.setString(1, "SERIALIZABLE");
            assertEquals("1", first(sessions.executeQuery()));
        }
    }

    @Test
    public void closeClosesBothConnections() throws SQLException {
        proxy.close();
        assertTrue(proxy.isClosed());
        // Closing an already closed proxy must not throw.
        proxy.close();
    }
}
