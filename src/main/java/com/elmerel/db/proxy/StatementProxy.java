package com.elmerel.db.proxy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.apache.log4j.Category;

/**
 * This is a statement proxy that is used to connect and monitor to connections
 * 
*/
public class StatementProxy implements Statement {

    /**
     * The logger is created per instance and named after the runtime class, so
     * PreparedStatementProxy logs under its own name.
     */
    protected Category _log = Category.getInstance(getClass());
    private Statement _stmt1 = null;
    private Statement _stmt2 = null;    

    /**
     * Creates the statement proxy for another statement
     * 
     * @param stmt1
     *            primary statement
     * @param stmt2
     *            secondary statement that is backing up the primary statement
     */
    public StatementProxy(Statement stmt1, Statement stmt2) {
        // stmt1 is the primary, queried first and used for all getters. stmt2 is only used for
        // queries when the primary fails or returns no rows.
        _stmt1 = stmt1;
        _stmt2 = stmt2;
    }

    public void addBatch(String sql) throws SQLException {
        // Batch SQL is added to both statements, so both batches hold the same commands.
        _stmt1.addBatch(sql);
        _stmt2.addBatch(sql);
    }

    public void cancel() throws SQLException {
        _stmt1.cancel();
        _stmt2.cancel();
    }

    public void clearBatch() throws SQLException {
        _stmt1.clearBatch();
        _stmt2.clearBatch();
    }

    public void clearWarnings() throws SQLException {
        _stmt1.clearWarnings();
        _stmt2.clearWarnings();
    }

    /**
     * Closes the statement. All resources freed.
     * 
     * @exception SQLException
     *                if a database error occurs
     */
    public void close() throws SQLException {
        // Each close is guarded separately, so the secondary is still closed if closing the
        // primary fails. Errors are swallowed.
        try {
            if (_stmt1 != null) {
                _stmt1.close();
            }
        } catch (Throwable thr) {
        }
        try {
            if (_stmt2 != null) {
                _stmt2.close();
            }
        } catch (Throwable thr) {
        }
    }

    public boolean execute(String sql) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int[] executeBatch() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Executes a query on the statement. Query is executed on the primary DB
     * and if that fails (or there are no results), the secondary DB.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet rs1 = null, rs2 = null;
        try {
            // A failed primary query is logged, and control falls through to the secondary.
            rs1 = _stmt1.executeQuery(sql);
        } catch (SQLException sqlex) {
            _log.warn("Unable to perform query on primary connection", sqlex);
        }
        try {
            // Reading the first row of rs1 to test for data moves its cursor. The query is run a
            // second time on the primary so the returned set is unread.
            if (rs1 != null && rs1.next()) {
                rs2 = _stmt1.executeQuery(sql);
            } else {
                // The secondary runs only when the primary threw or had no rows. Its exceptions go
                // to the caller.
                rs2 = _stmt2.executeQuery(sql);
            }
        } finally {
            try {
                if (rs1 != null) {
                    // rs1 is always closed after the row check, and close errors are ignored.
                    rs1.close();
                }    
            } catch (Exception ex) {
                
            }
        }
        return rs2;
    }

    public int executeUpdate(String sql) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * For this implementation, this will always throw an unsupported operation
     * since no connection is assciated with the statement
     * 
     * @return will not return since this will always throw an
     *         UnsupportedOperationException
     * @exception SQLException
     *                will not throw a failure
     */
    public Connection getConnection() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the fetch direction of the primary statement
     * 
     * @return the fetch direction of the primary statement
     * @exception SQLException
     *                if a database error occurs
     */
    public int getFetchDirection() throws SQLException {
        // Getters read only the primary. The setters below keep both statements equal, so the
        // value stands for both.
        return _stmt1.getFetchDirection();
    }

    /**
     * Gets the fetch size of the primary statement
     * 
     * @return The fetch size of the primary statement
     * @exception SQLException
     *                thrown if a database error occurs
     */
    public int getFetchSize() throws SQLException {
        return _stmt1.getFetchSize();
    }

    /**
     * Returns the maximum field size of the field from the primary statement
     * 
     * @return the maximum size of the field from the primary statement
     * @exception SQLException
     *                thrown if a database error occurs
     */
    public int getMaxFieldSize() throws SQLException {
        return _stmt1.getMaxFieldSize();
    }

    /**
     * Gets the maximum number of returned rows for this statement
     * 
     * @return the max rows of the primary statement
     * @exception SQLException
     *                if a database error occurs
     */
    public int getMaxRows() throws SQLException {
        return _stmt1.getMaxRows();
    }

    public boolean getMoreResults() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the primary statement
     * 
     * @return reference to the primary statement
     */
    protected Statement getPrimaryStatement() {
        return _stmt1;
    }

    /**
     * Gets the query timeout for the primary statement
     * 
     * @return the number of seconds to wait for a query to time out
     * @exception SQLException
     *                if a database error occurs
     */
    public int getQueryTimeout() throws SQLException {
        return _stmt1.getQueryTimeout();
    }

    public ResultSet getResultSet() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the concurrency mode of the primary statement
     * 
     * @return the concurrency mode of the primary statement
     * @exception SQLException
     *                if a database error occurs
     */
    public int getResultSetConcurrency() throws SQLException {
        return _stmt1.getResultSetConcurrency();
    }

    /**
     * Gets the resultset type of a primary statement
     * 
     * @return the result set type of a primary statement
     * @exception SQLException
     *                thrown if a database error occurs
     */
    public int getResultSetType() throws SQLException {
        return _stmt1.getResultSetType();
    }

    /**
     * Gets the secondary statement
     * 
     * @return reference to the secondary statement
     */
    protected Statement getSecondaryStatement() {
        return _stmt2;
    }

    public int getUpdateCount() throws SQLException {
        throw new UnsupportedOperationException();
    }

    public SQLWarning getWarnings() throws SQLException {
        SQLWarning warnings = null;
        // The primary's warnings take precedence. The secondary's are returned only when the
        // primary has none.
        warnings = _stmt1.getWarnings();
        if (warnings != null) {
            return warnings;
        } else {
            return _stmt2.getWarnings();
        }
    }

    public void setCursorName(String name) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        _stmt1.setEscapeProcessing(enable);
        _stmt2.setEscapeProcessing(enable);
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Settings are applied to the primary first. If it rejects a value, the secondary keeps
        // its old one.
        _stmt1.setFetchDirection(direction);
        _stmt2.setFetchDirection(direction);
    }

    public void setFetchSize(int rows) throws SQLException {
        _stmt1.setFetchSize(rows);
        _stmt2.setFetchSize(rows);
    }

    public void setMaxFieldSize(int max) throws SQLException {
        _stmt1.setMaxFieldSize(max);
        _stmt2.setMaxFieldSize(max);
    }

    public void setMaxRows(int max) throws SQLException {
        _stmt1.setMaxRows(max);
        _stmt2.setMaxRows(max);
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        _stmt1.setQueryTimeout(seconds);
        _stmt2.setQueryTimeout(seconds);
    }

}
