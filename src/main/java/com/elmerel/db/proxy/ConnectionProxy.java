package com.elmerel.db.proxy;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The ConnectionProxy is a connection implementation that wraps two other valid
 * JDBC database connections and unites them into a single connection
 * 
*/
public class ConnectionProxy implements Connection {
	Connection _conn1 = null;
	Connection _conn2 = null;
	
	/**
	 * Default constructor for this ConnectionProxy.
	 *
	 * @param mainDB the URL for the main database that would normally work.
	 * @param updateDB the URL for the updated database
	 * @exception SQLException thrown if a SQLException occurs initializing one of the inner connections
	 */
	public ConnectionProxy(String mainDB, String updateDB) throws SQLException {
		// The URL given as updateDB becomes the primary connection and mainDB the secondary. Every
		// statement proxy built here treats _conn1 as the one queried first.
		_conn1 = DriverManager.getConnection(updateDB);
		try {
			_conn2 = DriverManager.getConnection(mainDB);
		} catch (SQLException e) {
			close();
			throw e;
		}
	}

	public void abort(Executor executor) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearWarnings() throws SQLException {
		// Calls go to the primary and then the secondary. If the primary throws, the secondary is
		// not reached.
		_conn1.clearWarnings();
		_conn2.clearWarnings();
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws SQLException {
		// Each close is guarded on its own, so a failure closing the primary still lets the
		// secondary close. Any Throwable is swallowed, so close never reports an error.
		try {
			if (_conn1 != null)
				_conn1.close();
		} catch (Throwable thr ) { }
		try {
			if (_conn2 != null)
				_conn2.close();
		} catch (Throwable thr ) { }
	}

	/**
	 * {@inheritDoc}
	 */
	public void commit() throws SQLException {
		// The two commits are separate, not one atomic step. If the primary commits and the
		// secondary then throws, only the primary's work is committed.
		_conn1.commit();
		_conn2.commit();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public Blob createBlob() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public Clob createClob() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public NClob createNClob() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public Statement createStatement() throws SQLException {
		// Both inner statements are created up front, so StatementProxy can fall back without
		// touching the connection again.
		Statement stmt1 = _conn1.createStatement();
		try {
			Statement stmt2 = _conn2.createStatement();
			return new StatementProxy(stmt1, stmt2);
		} catch (SQLException e) {
			stmt1.close();
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		Statement stmt1 = _conn1.createStatement(resultSetType, resultSetConcurrency);
		try {
			Statement stmt2 = _conn2.createStatement(resultSetType, resultSetConcurrency);
			return new StatementProxy(stmt1, stmt2);
		} catch (SQLException e) {
			stmt1.close();
			throw e;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Called by the garbage collector on an object when garbage collection determines
	 * that there are no more references to the object. A subclass overrides the
	 * <code>finalize</code> method to dispose of system resources or to perform other
	 * cleanup.
	 * <p/>
	 * The general contract of <code>finalize</code> is that it is invoked if and
	 * when the Java<font size="-2"><sup>TM<code></code></sup></font> virtual
	 * machine has determined that there is no longer any means by which this object
	 * can be accessed by any thread that has not yet died, except as a result of
	 * an action taken by the finalization of some other object or class which is
	 * ready to be finalized. The <code>finalize</code> method may take any action,
	 * including making this object available again to other threads; the usual
	 * purpose of <code>finalize</code>, however, is to perform cleanup actions
	 * before the object is irrevocably discarded. For example, the finalize method
	 * for an object that represents an input/output connection might perform
	 * explicit I/O transactions to break the connection before the object is
	 * permanently discarded.
	 * <p/>
	 * The <code>finalize</code> method of class <code>Object</code> performs no
	 * special action; it simply returns normally. Subclasses of <code>Object</code>
	 * may override this definition.
	 * <p/>
	 * The Java programming language does not guarantee which thread will invoke the
	 * <code>finalize</code> method for any given object. It is guaranteed, however,
	 * that the thread that invokes finalize will not be holding any user-visible
	 * synchronization locks when finalize is invoked. If an uncaught exception is
	 * thrown by the finalize method, the exception is ignored and finalization of
	 * that object terminates.
	 * <p/>
	 * After the <code>finalize</code> method has been invoked for an object, no
	 * further action is taken until the Java virtual machine has again determined
	 * that there is no longer any means by which this object can be accessed by
	 * any thread that has not yet died, including possible actions by other
	 * objects or classes which are ready to be finalized, at which point the
	 * object may be discarded.
	 * <p/>
	 * The <code>finalize</code> method is never invoked more than once by a Java
	 * virtual machine for any given object.
	 * <p/>
	 * Any exception thrown by the <code>finalize</code> method causes the
	 * finalization of this object to be halted, but is otherwise ignored.
	 *
	 * @throws Throwable the <code>Exception</code> raised by this method
	 */
	@Override
	protected void finalize() throws Throwable {
		// This repeats close() as a last chance to release both inner connections when the proxy
		// was never closed. It is safe to run after close() because closing twice is only
		// attempted and any error is swallowed.
		try {
			if (_conn1 != null)
				_conn1.close();
		} catch (Throwable thr ) { }
		try {
			if (_conn2 != null)
				_conn2.close();
		} catch (Throwable thr ) { }
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getAutoCommit() throws SQLException {
		// Only the primary is asked. This assumes setAutoCommit has kept both connections in step.
		return _conn1.getAutoCommit();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getCatalog() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public Properties getClientInfo() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public String getClientInfo(String name) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int getHoldability() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int getNetworkTimeout() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public String getSchema() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTransactionIsolation() throws SQLException {
		return _conn1.getTransactionIsolation();
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getTypeMap() throws SQLException {
		return _conn1.getTypeMap();
	}

	/**
	 * {@inheritDoc}
	 */
	public SQLWarning getWarnings() throws SQLException {
		// The primary's warnings are returned when it has any. The secondary's are returned only
		// when the primary has none, and the two chains are never merged.
		SQLWarning warnings = _conn1.getWarnings();
		if (warnings != null)
			return warnings;
		else
			return _conn2.getWarnings();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosed() throws SQLException {
		// The proxy counts as closed only when both inner connections are closed.
		return (_conn1.isClosed() && _conn2.isClosed());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isReadOnly() throws SQLException {
		// The proxy is read-only only if both inner connections are read-only.
		return (this._conn1.isReadOnly() && this._conn2.isReadOnly());
	}

	public boolean isValid(int timeout) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public String nativeSQL(String sql) throws SQLException {
		// The SQL is returned unchanged because no single driver's translation would fit both
		// connections.
		return sql;
	}

	/**
	 * {@inheritDoc}
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The same SQL is prepared on both connections, so parameters set later can be copied to
		// each.
		PreparedStatement ps1 = _conn1.prepareStatement(sql);
		try {
			PreparedStatement ps2 = _conn2.prepareStatement(sql);
			return new PreparedStatementProxy(ps1, ps2);
		} catch (SQLException e) {
			ps1.close();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		PreparedStatement ps1 = _conn1.prepareStatement(sql, resultSetType, resultSetConcurrency);
		try {
			PreparedStatement ps2 = _conn2.prepareStatement(sql, resultSetType, resultSetConcurrency);
			return new PreparedStatementProxy(ps1, ps2);
		} catch (SQLException e) {
			ps1.close();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public void rollback() throws SQLException {
		// As with commit, the two rollbacks are independent. A failure on the primary leaves the
		// secondary untouched.
		_conn1.rollback();
		_conn2.rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		_conn1.setAutoCommit(autoCommit);
		_conn2.setAutoCommit(autoCommit);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCatalog(String catalog) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new UnsupportedOperationException();
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		throw new UnsupportedOperationException();
	}

	public void setHoldability(int holdability) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		_conn1.setReadOnly(readOnly);
		_conn2.setReadOnly(readOnly);
	}

	public Savepoint setSavepoint() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void setSchema(String schema) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		_conn1.setTransactionIsolation(level);
		_conn2.setTransactionIsolation(level);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTypeMap(Map map) throws SQLException {
		_conn1.setTypeMap(map);
		_conn2.setTypeMap(map);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
