/*
 * Presents two prepared statements as one PreparedStatement; ConnectionProxy builds it from the
 * same SQL text prepared on each of its two connections. Every parameter setter, addBatch and
 * clearParameters forwards to the primary statement and then to the secondary one, so the two stay
 * bound alike and either can answer a query. executeQuery reads from the primary and falls back to
 * the secondary when the primary throws or returns no rows. The statements themselves live in
 * StatementProxy and are reached here through two casting getters; execute, executeUpdate and both
 * metadata getters throw UnsupportedOperationException.
 */
package com.elmerel.db.proxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The plain Statement methods required by PreparedStatement come from StatementProxy; this class
 * adds parameter binding and the query routing that need the PreparedStatement type.
 */
public class PreparedStatementProxy extends StatementProxy implements
        PreparedStatement {
        
    /**
     * Accepting only PreparedStatement arguments is what lets the getters below cast back from the
     * superclass; ConnectionProxy passes the statement from its first connection as stmt1.
     */
    public PreparedStatementProxy(PreparedStatement stmt1, PreparedStatement stmt2) {
        super(stmt1, stmt2);
    }

    /**
     * Queues the current parameter set on both statements; if the primary call throws, the
     * secondary never receives this batch entry.
     */
    public void addBatch() throws SQLException {
        getPrimaryPreparedStatement().addBatch();
        getSecondaryPreparedStatement().addBatch();
    }

    /**
     * Clears both statements, primary first, so a later round of setters starts from the same
     * empty bindings on each side.
     */
    public void clearParameters() throws SQLException {
        getPrimaryPreparedStatement().clearParameters();
        getSecondaryPreparedStatement().clearParameters();
    }

    /**
     * Only executeQuery is routed between the two statements; callers cannot use execute or
     * executeUpdate through this proxy.
     */
    public boolean execute() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Executes this prepared statement by executing its query against the
     * primary database. If the statement is successful and it retrieves an
     * updated result the result is returned; if a database is dead (or the the
     * query does not return anything); this will return a result from the
     * secondary connection. If both fail, this will throw an SQLException back
     * to the caller
     * 
     * @exception SQLException
     *                if an unrecoverable exception occurs while performing the
     *                query
     */
    public ResultSet executeQuery() throws SQLException {
        // Both start null so the fallback test and the finally block can tell whether the primary
        // produced a result set at all.
        ResultSet rs1 = null, rs2 = null;
        try {
            rs1 = getPrimaryPreparedStatement().executeQuery();
        } catch (SQLException sqle) {
            // A primary failure is only logged, not rethrown, leaving rs1 null so control falls
            // through to the secondary statement.
            _log.warn("Unable to perform query on primary connection", sqle);
        }
        try {
            // next() serves as the emptiness probe: if the primary returns 3 rows, next() is true
            // and the query runs again on the primary; if it returns 0 rows or failed, the
            // secondary runs instead. Rerunning matters because next() already consumed the first
            // row of rs1, and the fresh result set starts before its first row.
            if (rs1 != null && rs1.next()) {
                rs2 = getPrimaryPreparedStatement().executeQuery();
            } else {
                // Nothing here is caught, so when the primary failed or was empty and the
                // secondary also fails, the secondary's SQLException reaches the caller.
                rs2 = getSecondaryPreparedStatement().executeQuery();
            }
        } finally {
            // rs1 existed only for the probe; closing it in finally releases it whether the second
            // query succeeds or throws, and close errors are swallowed so they cannot replace that
            // outcome.
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception ex) {
            }
        }
        // The caller receives the answering statement's own result set, which under JDBC stays
        // valid only until that statement is re-executed or closed.
        return rs2;
    }

    public int executeUpdate() throws SQLException {
        throw new UnsupportedOperationException();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        throw new UnsupportedOperationException();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the primary statement that will perform the prepared statement
     * operations
     * 
     * @return reference to a fully formed prepared statement
     */
    protected PreparedStatement getPrimaryPreparedStatement() {
        // The cast relies on StatementProxy handing back one of the statements passed in by the
        // constructor, which accepts only PreparedStatement.
        return (PreparedStatement) getPrimaryStatement();
    }

    /**
     * Returns the secondary statement that will be used in case the primary
     * statement fails
     * 
     * @return reference to a fully formed prepared statement
     */
    protected PreparedStatement getSecondaryPreparedStatement() {
        // Same cast as the primary getter, applied to the secondary statement held by
        // StatementProxy.
        return (PreparedStatement) getSecondaryStatement();
    }

    /**
     * Binds on the primary first and then on the secondary, so both can run the query with
     * identical values; an exception from the primary stops before the secondary is touched, and
     * the same order holds for every setter below.
     */
    public void setArray(int i, Array x) throws SQLException {
        getPrimaryPreparedStatement().setArray(i, x);
        getSecondaryPreparedStatement().setArray(i, x);
    }

    /**
     * The same InputStream object goes to both statements; this method makes no copy of it.
     */
    public void setAsciiStream(int parameterIndex, InputStream x)
            throws SQLException {
        getPrimaryPreparedStatement().setAsciiStream(parameterIndex, x);
        getSecondaryPreparedStatement().setAsciiStream(parameterIndex, x);
    }

    /**
     * The int length is forwarded unchanged to both drivers, as is the long length in the next
     * overload.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        getPrimaryPreparedStatement().setAsciiStream(parameterIndex, x, length);
        getSecondaryPreparedStatement().setAsciiStream(parameterIndex, x,
                length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        getPrimaryPreparedStatement().setAsciiStream(parameterIndex, x, length);
        getSecondaryPreparedStatement().setAsciiStream(parameterIndex, x,
                length);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException {
        getPrimaryPreparedStatement().setBigDecimal(parameterIndex, x);
        getSecondaryPreparedStatement().setBigDecimal(parameterIndex, x);
    }

    /**
     * As with the ASCII variants, one InputStream object is handed to both statements.
     */
    public void setBinaryStream(int parameterIndex, InputStream x)
            throws SQLException {
        getPrimaryPreparedStatement().setBinaryStream(parameterIndex, x);
        getSecondaryPreparedStatement().setBinaryStream(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        getPrimaryPreparedStatement().setBinaryStream(parameterIndex, x, length);
        getSecondaryPreparedStatement().setBinaryStream(parameterIndex, x,
                length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        getPrimaryPreparedStatement().setBinaryStream(parameterIndex, x,
                length);
        getSecondaryPreparedStatement().setBinaryStream(parameterIndex, x,
                length);
    }

    public void setBlob(int i, Blob x) throws SQLException {
        getPrimaryPreparedStatement().setBlob(i, x);
        getSecondaryPreparedStatement().setBlob(i, x);
    }

    /**
     * The inputStream supplying the blob content is the same object for both statements.
     */
    public void setBlob(int parameterIndex, InputStream inputStream)
            throws SQLException {
        getPrimaryPreparedStatement().setBlob(parameterIndex, inputStream);
        getSecondaryPreparedStatement().setBlob(parameterIndex, inputStream);
    }

    public void setBlob(int parameterIndex, InputStream inputStream,
            long length) throws SQLException {
        getPrimaryPreparedStatement().setBlob(parameterIndex, inputStream,
                length);
        getSecondaryPreparedStatement().setBlob(parameterIndex, inputStream,
                length);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        getPrimaryPreparedStatement().setBoolean(parameterIndex, x);
        getSecondaryPreparedStatement().setBoolean(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        getPrimaryPreparedStatement().setByte(parameterIndex, x);
        getSecondaryPreparedStatement().setByte(parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        getPrimaryPreparedStatement().setBytes(parameterIndex, x);
        getSecondaryPreparedStatement().setBytes(parameterIndex, x);
    }

    /**
     * One Reader object is shared by both statements; no buffering or copying happens here.
     */
    public void setCharacterStream(int parameterIndex, Reader reader)
            throws SQLException {
        getPrimaryPreparedStatement().setCharacterStream(parameterIndex,
                reader);
        getSecondaryPreparedStatement().setCharacterStream(parameterIndex,
                reader);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
            throws SQLException {
        getPrimaryPreparedStatement().setCharacterStream(parameterIndex,
                reader, length);
        getSecondaryPreparedStatement().setCharacterStream(parameterIndex,
                reader, length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader,
            long length) throws SQLException {
        getPrimaryPreparedStatement().setCharacterStream(parameterIndex,
                reader, length);
        getSecondaryPreparedStatement().setCharacterStream(parameterIndex,
                reader, length);
    }

    public void setClob(int i, Clob x) throws SQLException {
        getPrimaryPreparedStatement().setClob(i, x);
        getSecondaryPreparedStatement().setClob(i, x);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        getPrimaryPreparedStatement().setClob(parameterIndex, reader);
        getSecondaryPreparedStatement().setClob(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        getPrimaryPreparedStatement().setClob(parameterIndex, reader, length);
        getSecondaryPreparedStatement().setClob(parameterIndex, reader, length);
    }

    /**
     * The java.sql.Date is passed unchanged to both drivers; the Calendar overload below hands
     * both the same Calendar for conversion.
     */
    public void setDate(int parameterIndex, Date x) throws SQLException {
        getPrimaryPreparedStatement().setDate(parameterIndex, x);
        getSecondaryPreparedStatement().setDate(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)
            throws SQLException {
        getPrimaryPreparedStatement().setDate(parameterIndex, x, cal);
        getSecondaryPreparedStatement().setDate(parameterIndex, x, cal);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        getPrimaryPreparedStatement().setDouble(parameterIndex, x);
        getSecondaryPreparedStatement().setDouble(parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        getPrimaryPreparedStatement().setFloat(parameterIndex, x);
        getSecondaryPreparedStatement().setFloat(parameterIndex, x);
    }

    /**
     * parameterIndex is 1-based under JDBC and means the same placeholder on both statements,
     * because ConnectionProxy prepared them from the same SQL string.
     */
    public void setInt(int parameterIndex, int x) throws SQLException {
        getPrimaryPreparedStatement().setInt(parameterIndex, x);
        getSecondaryPreparedStatement().setInt(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        getPrimaryPreparedStatement().setLong(parameterIndex, x);
        getSecondaryPreparedStatement().setLong(parameterIndex, x);
    }

    /**
     * Like setCharacterStream, a single Reader is given to both statements.
     */
    public void setNCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        getPrimaryPreparedStatement().setNCharacterStream(parameterIndex,
                value);
        getSecondaryPreparedStatement().setNCharacterStream(parameterIndex,
                value);
    }

    public void setNCharacterStream(int parameterIndex, Reader value,
            long length) throws SQLException {
        getPrimaryPreparedStatement().setNCharacterStream(parameterIndex,
                value, length);
        getSecondaryPreparedStatement().setNCharacterStream(parameterIndex,
                value, length);
    }

    /**
     * The same NClob object is passed to both statements, even though each statement belongs to a
     * different connection.
     */
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        getPrimaryPreparedStatement().setNClob(parameterIndex, value);
        getSecondaryPreparedStatement().setNClob(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, Reader reader)
            throws SQLException {
        getPrimaryPreparedStatement().setNClob(parameterIndex, reader);
        getSecondaryPreparedStatement().setNClob(parameterIndex, reader);
    }

    public void setNClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        getPrimaryPreparedStatement().setNClob(parameterIndex, reader, length);
        getSecondaryPreparedStatement().setNClob(parameterIndex, reader,
                length);
    }

    public void setNString(int parameterIndex, String value)
            throws SQLException {
        getPrimaryPreparedStatement().setNString(parameterIndex, value);
        getSecondaryPreparedStatement().setNString(parameterIndex, value);
    }

    /**
     * sqlType is a java.sql.Types code forwarded unchanged, so both drivers bind a NULL of the
     * same declared type.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        getPrimaryPreparedStatement().setNull(parameterIndex, sqlType);
        getSecondaryPreparedStatement().setNull(parameterIndex, sqlType);
    }

    public void setNull(int parameterIndex, int sqlType, String x)
            throws SQLException {
        getPrimaryPreparedStatement().setNull(parameterIndex, sqlType, x);
        getSecondaryPreparedStatement().setNull(parameterIndex, sqlType, x);
    }

    /**
     * Choosing an SQL type for x is left to each driver separately; this method only forwards the
     * object.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        getPrimaryPreparedStatement().setObject(parameterIndex, x);
        getSecondaryPreparedStatement().setObject(parameterIndex, x);
    }

    /**
     * targetSqlType, a java.sql.Types code, is forwarded unchanged so both drivers convert x to
     * the same requested type.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        getPrimaryPreparedStatement().setObject(parameterIndex, x, targetSqlType);
        getSecondaryPreparedStatement().setObject(parameterIndex, x,
                targetSqlType);
    }

    /**
     * scale is passed through as given; this method applies no rounding or validation of its own.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType,
            int scale) throws SQLException {
        getPrimaryPreparedStatement().setObject(parameterIndex, x,
                targetSqlType, scale);
        getSecondaryPreparedStatement().setObject(parameterIndex, x,
                targetSqlType, scale);
    }

    public void setRef(int i, Ref x) throws SQLException {
        getPrimaryPreparedStatement().setRef(i, x);
        getSecondaryPreparedStatement().setRef(i, x);
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        getPrimaryPreparedStatement().setRowId(parameterIndex, x);
        getSecondaryPreparedStatement().setRowId(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        getPrimaryPreparedStatement().setShort(parameterIndex, x);
        getSecondaryPreparedStatement().setShort(parameterIndex, x);
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
            throws SQLException {
        getPrimaryPreparedStatement().setSQLXML(parameterIndex, xmlObject);
        getSecondaryPreparedStatement().setSQLXML(parameterIndex, xmlObject);
    }

    /**
     * The same String reference is bound on both statements; since Strings are immutable, both
     * drivers see identical text.
     */
    public void setString(int parameterIndex, String parameterValue)
            throws SQLException {
        getPrimaryPreparedStatement().setString(parameterIndex, parameterValue);
        getSecondaryPreparedStatement().setString(parameterIndex,
                parameterValue);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        getPrimaryPreparedStatement().setTime(parameterIndex, x);
        getSecondaryPreparedStatement().setTime(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException {
        getPrimaryPreparedStatement().setTime(parameterIndex, x, cal);
        getSecondaryPreparedStatement().setTime(parameterIndex, x, cal);
    }

    /**
     * The Timestamp is forwarded unchanged; with the Calendar overload below, both drivers receive
     * the same Calendar.
     */
    public void setTimestamp(int parameterIndex, Timestamp x)
            throws SQLException {
        getPrimaryPreparedStatement().setTimestamp(parameterIndex, x);
        getSecondaryPreparedStatement().setTimestamp(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException {
        getPrimaryPreparedStatement().setTimestamp(parameterIndex, x, cal);
        getSecondaryPreparedStatement().setTimestamp(parameterIndex, x, cal);
    }

    /**
     * A deprecated JDBC setter, still mirrored to both statements with the same stream and length.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        getPrimaryPreparedStatement().setUnicodeStream(parameterIndex, x,
                length);
        getSecondaryPreparedStatement().setUnicodeStream(parameterIndex, x,
                length);
    }

    /**
     * The URL object is forwarded unchanged to both statements.
     */
    public void setURL(int parameterIndex, URL x) throws SQLException {
        getPrimaryPreparedStatement().setURL(parameterIndex, x);
        getSecondaryPreparedStatement().setURL(parameterIndex, x);
    }

}
