/*
 * Runs SQL strings against connections borrowed from a connection pool and turns the results into
 * scalars, collections, maps or mapped objects. On a plain executor each call borrows a
 * connection, runs the SQL and returns the connection to the pool. beginTransaction instead
 * returns a subclass instance that keeps one connection and one statement with autocommit off
 * until commit or rollback. Every reader, and the object select, insert, update and delete
 * methods, goes through the overridable execute or executeUpdate. As a result, the same calls join
 * the transaction when made on a transactional executor. Object methods get their SQL and property
 * setters from the mapping that Mappings holds for the object's class.
 */
package cz.drabevex.sql;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import com.javaexchange.dbConnectionBroker.DbConnectionBroker;

import cz.drabevex.sql.mapping.MappingException;
import cz.drabevex.sql.mapping.Mappings;
import cz.drabevex.sql.mapping.PersistentClass;
import cz.drabevex.sql.mapping.Property;
import cz.drabevex.util.reflect.ReflectException;
import cz.drabevex.util.reflect.Setter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

public class QueryExecutor {

	/**
	 * Read by the transactional subclass to borrow its connection; its commit and rollback set
	 * both fields to null, so that instance cannot run anything afterwards.
	 */
	protected String _dbname = null;
	protected DbConnectionBroker _pool = null;
	
	private static Map _classes = new HashMap();
	
	QueryExecutor(String name, DbConnectionBroker pool) {
		_dbname = name;
		_pool = pool;
	}
	
	public String getDatabase() {
		return _dbname;
	}
	
	/**
	 * Borrows a connection, runs the query and hands the connection back in the finally block
	 * before the caller reads the rows; the statement is not closed here.
	 */
	public ResultSet execute(String query) throws SQLException {
		Connection db = _pool.getConnection();
		if (db != null) {
			try {
				// Scrollable because the single-value readers below call rs.first(), which JDBC
				// rejects on a forward-only result set.
				Statement st = db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				if (st != null)
					return _execute(st, query);
			} finally {
				_pool.freeConnection(db);
			}
		}
		// Reached when the pool gives no connection or no statement; every caller treats null as
		// no rows.
		return null;
	}

	/**
	 * The statement is closed by try-with-resources before the finally block returns the
	 * connection.
	 */
	public void executeUpdate(String query) throws SQLException {
		Connection db = _pool.getConnection();
		if (db != null) {
			try (Statement st = db.createStatement()) {
				if (st != null)
					_execute_update(st, query);
			} finally {
				_pool.freeConnection(db);
			}
		}
	}
	
	/**
	 * Runs every string in the collection as one unit: either all of them are committed or, on any
	 * exception, all are rolled back and the exception is rethrown.
	 */
	public void executeBatch(Collection batch) throws SQLException {
		Connection db = _pool.getConnection();
		if (db != null) {
			try (Statement st = db.createStatement()) {
				if (st != null) {
					// Autocommit goes off so the statements share one commit, and it is set back
					// on before the connection returns to the pool.
					db.setAutoCommit(false);
					_execute_batch(st, batch);
					db.commit();
					db.setAutoCommit(true);
				}
			} catch (SQLException | RuntimeException e) {
				db.rollback();
				db.setAutoCommit(true);
				throw e;
			} finally {
				_pool.freeConnection(db);
			}
		}
	}
	
	/**
	 * Same commit and rollback handling as executeBatch, but strings that start with select are
	 * run as queries and their rows are discarded.
	 */
	public void executeMixedBatch(Collection batch) throws SQLException {
		Connection db = _pool.getConnection();
		if (db != null) {
			try (Statement st = db.createStatement()) {
				if (st != null) {
					db.setAutoCommit(false);
					_execute_mixed_batch(st, batch);
					db.commit();
					db.setAutoCommit(true);
				}
			} catch (SQLException | RuntimeException e) {
				db.rollback();
				db.setAutoCommit(true);
				throw e;
			} finally {
				_pool.freeConnection(db);
			}
		}
	}
	
	/**
	 * Compares the lower-cased first column of each row with name as given: for example, name
	 * "abc" matches a row holding "ABC", but name "ABC" matches no row, so name must be lower
	 * case.
	 */
	public boolean contains(String name, String query) throws
	SQLException {
		ResultSet rs;
		
		if ((rs=execute(query)) != null) {
			while(rs.next()) {
				if (rs.getString(1) != null && name.equals(rs.getString(1).toLowerCase()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * True both when there is no connection and when the query returns no rows.
	 */
	public boolean empty(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return false;
		return true;
	}
	
	/**
	 * This and the numeric and boolean readers below read column 1 of the first row and throw when
	 * there is no row.
	 */
	public String getString(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getString(1);
		throw new SQLException("Invalid or empty result set. Should contain char, varchar or text on first position.");
	}
	
	/**
	 * A SQL NULL in the first column comes back as 0, since JDBC's getInt maps NULL to zero.
	 */
	public int getInt(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getInt(1);
		throw new SQLException("Invalid or empty result set. Should contain integer on first position.");
	}
	
	public short getShort(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getShort(1);
		throw new SQLException("Invalid or empty result set. Should contain smallint on first position.");
	}
	
	public byte getByte(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getByte(1);
		throw new SQLException("Invalid or empty result set. Should contain tinyint on first position.");
	}
	
	public boolean getBoolean(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getBoolean(1);
		throw new SQLException("Invalid or empty result set. Should contain boolean on first position.");
	}
	
	public float getFloat(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getFloat(1);
		throw new SQLException("Invalid or empty result set. Should contain float on first position.");
	}
	
	public double getDouble(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getDouble(1);
		throw new SQLException("Invalid or empty result set. Should contain double on first position.");
	}
	
	/**
	 * Unlike the primitive readers, this one and the three below return null when there is no row,
	 * so null means either no row or a SQL NULL.
	 */
	public BigDecimal getDecimal(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getBigDecimal(1);
		return null;
	}
	
	public Date getDate(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getDate(1);
		return null;
	}
	
	public Time getTime(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getTime(1);
		return null;
	}
	
	public Timestamp getTimestamp(String query) throws SQLException {
		ResultSet rs = execute(query);
		if (rs != null && rs.first())
			return rs.getTimestamp(1);
		return null;
	}
	
	/**
	 * Rows keep query order; a SQL NULL is added as null.
	 */
	public Collection getCollectionOfStrings(String query) throws SQLException {
		Collection col = new LinkedList();
		ResultSet rs = execute(query);
		if (rs != null) {
			while(rs.next())
				col.add(rs.getString(1));
		}
		return col;
	}
	
	/**
	 * The value is read as text and parsed, so "42" gives 42, while text such as "3.5" throws
	 * NumberFormatException.
	 */
	public Collection getCollectionOfIntegers(String query) throws SQLException {
		Collection col = new LinkedList();
		ResultSet rs = execute(query);
		if (rs != null) {
			while (rs.next()) {
				String value = rs.getString(1);
				col.add(value == null ? null : Integer.valueOf(value));
			}
		}
		return col;
	}
	
	public Collection getCollectionOfDecimals(String query) throws SQLException {
		Collection col = new LinkedList();
		ResultSet rs = execute(query);
		if (rs != null) {
			while(rs.next())
				col.add(rs.getBigDecimal(1));
		}
		return col;
	}

	/**
	 * Column 1 is the key and column 2 the value; when two rows share a key, the later row
	 * overwrites the earlier.
	 */
	public Map getMap(String query) throws SQLException {
		Map map = new HashMap();
		ResultSet rs = execute(query);
		if (rs != null) {
			while(rs.next())
				map.put(rs.getString(1), rs.getString(2));
		}
		return map;
	}
	
	/**
	 * Builds one instance of clazz from the first row only; any further rows are ignored.
	 */
	public Object select(String query, Class clazz) throws SQLException, MappingException {
		PersistentClass pClass = getPersistentClass(clazz);
		Object result;
		ResultSet rs;
		ResultSetMetaData rsmd;
		Property prop;
		
		rs = execute(query);
		
		// Returns before instantiating, so no object is created for an empty result.
		if (rs == null || !rs.first())
			return null;
		
		try {
			result = pClass.getClassInstance();
		} catch (Exception e) {
			throw new MappingException(new StringBuffer("Instanciation of ").append(clazz).append(" failed").toString(), e);
		}
		
		rsmd = rs.getMetaData();
		// Columns are matched to mapped properties by column name; columns with no property are
		// skipped.
		for (int i=1; i<=rsmd.getColumnCount(); i++) {
			if ((prop = pClass.getProperty(rsmd.getColumnName(i))) != null) {
				try {
					// The accessor picked from the property's Java and SQL types reads the column,
					// and the setter stores the value in the new instance.
					prop.getSetter(clazz).set(result, Wrapper.getAccessor(prop.getType(), prop.getSqlType()).get(rs, i));
				} catch (ReflectException re) {
					throw new MappingException(new StringBuffer("exception in accessing property: ").append(prop.getName()).toString(), re);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Maps every row to a new instance of clazz; returns null when execute returns null, but an
	 * empty Vector when the query returns no rows.
	 */
	public Collection selectCollection(String query, Class clazz) throws SQLException, MappingException {
		PersistentClass pClass = getPersistentClass(clazz);
		Vector result;
		ResultSet rs;
		ResultSetMetaData rsmd;
		Property prop;
		Property[] property;
		Setter[] setter;
		Wrapper.Accessor[] accessor;
		
		rs = execute(query);
		
		if (rs == null)
			return null;
		
		rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		property = new Property[columnCount];
		setter = new Setter[columnCount];
		accessor = new Wrapper.Accessor[columnCount];
		// Setters and accessors are resolved once per column here rather than once per row; a null
		// entry marks a column with no mapped property.
		for (int i=0; i<columnCount; i++) {
			if ((prop = pClass.getProperty(rsmd.getColumnName(i+1))) != null) {
				property[i] = prop;
				try {
					setter[i] = prop.getSetter(clazz);
				} catch (ReflectException re) {
					throw new MappingException(new StringBuffer("exception in accessing property: ").append(property[i].getName()).toString(), re);
				}
				accessor[i] = Wrapper.getAccessor(prop.getType(), prop.getSqlType());
			} else {
				property[i] = null;
				setter[i] = null;
				accessor[i] = null;
			}
		}
		
		// Starts with room for 10 elements and grows by 100 at a time.
		result = new Vector(10, 100);
		while(rs.next()) {
			Object elt;
			try {
				elt = pClass.getClassInstance();
			} catch (Exception e) {
				throw new MappingException(new StringBuffer("Instanciation of ").append(clazz).append(" failed").toString(), e);
			}
			for (int i=0; i<columnCount; i++) {
				if (setter[i] != null) {
					try {
						setter[i].set(elt, accessor[i].get(rs, i+1));
					} catch (ReflectException re) {
						throw new MappingException(new StringBuffer("exception in accessing property: ").append(property[i].getName()).toString(), re);
					}
				}
			}
			// Always true here, since getClassInstance either returns an instance or its exception
			// is turned into a MappingException above.
			if (elt != null)
				result.add(elt);
		}
		
		return result;
	}
	
	/**
	 * Fills the given object in place from the first row of the select query its mapping builds
	 * from it, and returns the same object, or null when no row is found.
	 */
	public Object select(Object o) throws SQLException, MappingException {
		Class clazz = o.getClass();
		PersistentClass pClass = getPersistentClass(clazz);
		ResultSet rs;
		ResultSetMetaData rsmd;
		Property prop;
		
		rs = execute(pClass.getSelectQuery(o));
		
		if (rs == null || !rs.first())
			return null;
		
		rsmd = rs.getMetaData();
		for (int i=1; i<=rsmd.getColumnCount(); i++) {
			if ((prop = pClass.getProperty(rsmd.getColumnName(i))) != null) {
				try {
					prop.getSetter(clazz).set(o, Wrapper.getAccessor(prop.getType(), prop.getSqlType()).get(rs, i));
				} catch (ReflectException re) {
					throw new MappingException(new StringBuffer("exception in accessing property: ").append(prop.getName()).toString(), re);
				}
			}
		}
		
		return o;
	}
	
	/**
	 * For a mapped class with an auto-increment identifier, runs the insert, reads the new id and
	 * writes it back into the object; otherwise only runs the insert.
	 */
	public void insert(Object o) throws SQLException, MappingException {
		Class clazz = o.getClass();
		PersistentClass pClass = getPersistentClass(clazz);
		int newId;
		String idType;

		if (pClass.hasIdentifierProperty() && pClass.isAutoinc()) {
			idType = pClass.getIdentifier().getType();
			newId = _insert_auto(pClass.getInsertQuery(o), pClass.getAutoIdQuery());
			try {
				// The id is read as an int and narrowed to the property type, so an id of 300
				// stored in a byte property becomes 44; identifier types other than the four
				// listed are left unset.
				if (idType.equals("byte"))
					pClass.getIdentifier().getSetter(clazz).set(o, new Byte((byte)newId));
				else if (idType.equals("short"))
					pClass.getIdentifier().getSetter(clazz).set(o, new Short((short)newId));
				else if (idType.equals("int"))
					pClass.getIdentifier().getSetter(clazz).set(o, new Integer(newId));
				else if (idType.equals("long"))
					pClass.getIdentifier().getSetter(clazz).set(o, new Long(newId));
			} catch (ReflectException re) {
				throw new MappingException(new StringBuffer("exception while accessing id property: ").append(pClass.getIdentifier().getName()).toString(), re);
			}
		} else {
			executeUpdate(pClass.getInsertQuery(o));
		}
	}
	
	/**
	 * Runs an insert and the query of its new id on one connection, as the id query answers for the
	 * connection that it runs on.
	 */
	private int _insert_auto(String insert, String idQuery) throws SQLException {
		// Inside a transaction, both statements run on the transaction's one statement, so the id
		// query still sees the same connection.
		if (isInTransaction()) {
			executeUpdate(insert);
			return getInt(idQuery);
		}
		Connection db = _pool.getConnection();
		if (db != null) {
			try (Statement st = db.createStatement()) {
				_execute_update(st, insert);
				// The statement here is forward-only, so the row is reached with next() rather
				// than first().
				ResultSet rs = _execute(st, idQuery);
				if (rs.next())
					return rs.getInt(1);
			} finally {
				_pool.freeConnection(db);
			}
		}
		// Reached when the pool gives no connection or the id query returns no row.
		throw new SQLException("Invalid or empty result set. Should contain integer on first position.");
	}
	
	/**
	 * The mapping of a class; MappingException when it has none.
	 */
	private PersistentClass getPersistentClass(Class clazz) throws MappingException {
		PersistentClass pClass = Mappings.getInstance().getClass(clazz);
		if (pClass == null)
			throw new MappingException(new StringBuffer("Cannot find mapped class: ").append(clazz).toString());
		return pClass;
	}
	
	/**
	 * Runs the update SQL that the mapping builds from the object's current values.
	 */
	public void update(Object o) throws SQLException, MappingException {
		Class clazz = o.getClass();
		PersistentClass pClass = getPersistentClass(clazz);

		executeUpdate(pClass.getUpdateQuery(o));
	}
	
	public void delete(Object o) throws SQLException, MappingException {
		Class clazz = o.getClass();
		PersistentClass pClass = getPersistentClass(clazz);

		executeUpdate(pClass.getDeleteQuery(o));
	}
	
	/**
	 * A plain executor is never in a transaction; the transactional subclass overrides this.
	 */
	public boolean isInTransaction() {
		return false;
	}
	
	/**
	 * Returns a new executor bound to one pooled connection with autocommit off. The caller must
	 * end it with commit or rollback, which returns the connection to the pool.
	 */
	public synchronized QueryExecutor beginTransaction() throws SQLException, InterruptedException {
		// begin() is invoked on the anonymous type so its own private begin() runs
		return new QueryExecutor(_dbname, _pool) {
			// Each transactional executor has its own mutex; it is taken when the transaction
			// begins and released when it ends.
			private Mutex lock = new Mutex();
			private boolean inTransaction = false;
			
			// One connection and one scrollable statement are kept for the whole transaction.
			// Running a new SQL string on the statement closes the result set from its previous
			// query, so results must be read before the next call.
			private Connection _db = null;
			private Statement _st = null;
			
			// Throws so that a transactional executor cannot open a second transaction inside its
			// own.
			public synchronized QueryExecutor beginTransaction() {
				throw new IllegalStateException("Cannot begin nested transaction!");
			}
			
			public synchronized boolean isInTransaction() {
				return inTransaction;
			}
			
			private synchronized void setInTransaction(boolean tran) throws InterruptedException {
				if (tran) {
					this.lock.acquire();
					this.inTransaction = true;
				} else {
					this.lock.release();
					this.inTransaction = false;
				}
			}
			
			// If the pool gives no connection, _db and _st stay null while the executor still
			// counts as in a transaction; commit or rollback then throws and cleans up in its
			// finally block.
			private QueryExecutor begin() throws SQLException, InterruptedException {
				setInTransaction(true);
				_db = _pool.getConnection();
				if (_db != null) {
					_db.setAutoCommit(false);
					_st = _db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				}
				return this;
			}
			
			public void commit() throws SQLException, InterruptedException {
				if (!inTransaction)
					throw new IllegalStateException("There is no active transaction on this executor to commit!");
				
				try {
					if (_db != null) {
						_db.commit();
						_db.setAutoCommit(true);
						if (_st != null)
							_st.close();
					} else {
						throw new IllegalStateException("There is no open connection to commit!");
					}
				} finally {
					// The connection must be freed before _pool is set to null; in the other order
					// this line would throw.
					_pool.freeConnection(_db);
					_st = null;
					_db = null;
					_pool = null;
					_dbname = null;
					setInTransaction(false);
				}
			}
			
			public void rollback() throws SQLException, InterruptedException {
				if (!inTransaction)
					throw new IllegalStateException("There is no active transaction on this executor to rollback!");
						
				try {
					if (_db != null) {
						_db.rollback();
						_db.setAutoCommit(true);
						if (_st != null)
							_st.close();
					} else {
						throw new IllegalStateException("There is no open connection to rollback!");
					}
				} finally {
					_pool.freeConnection(_db);
					_st = null;
					_db = null;
					_pool = null;
					_dbname = null;
					setInTransaction(false);
				}
			}
			
			// These overrides route every call to the shared statement instead of borrowing a
			// connection, and throw once the transaction has ended.
			public ResultSet execute(String query) throws SQLException {
				if (isInTransaction())
					return _execute(_st, query);
				else
					throw new IllegalStateException("There is no active transaction on this executor!");
			}

			public void executeUpdate(String query) throws SQLException {
				if (isInTransaction())
					_execute_update(_st, query);
				else
					throw new IllegalStateException("There is no active transaction on this executor!");
			}
			
			public void executeBatch(Collection batch) throws SQLException {
				if (isInTransaction())
					_execute_batch(_st, batch);
				else
					throw new IllegalStateException("There is no active transaction on this executor!");
			}
			
			public void executeMixedBatch(Collection batch) throws SQLException {
				if (isInTransaction())
					_execute_mixed_batch(_st, batch);
				else
					throw new IllegalStateException("There is no active transaction on this executor!");
			}
		}.begin();
	}
	
	/**
	 * The plain executor keeps no transaction state, so this does nothing.
	 */
	private synchronized void setInTransaction(boolean tran) throws InterruptedException {
	}
	
	/**
	 * Only the anonymous subclass's own begin opens a transaction; on a plain executor every
	 * transaction call throws.
	 */
	private QueryExecutor begin() throws SQLException, InterruptedException {
		throw new IllegalStateException("There is no active transaction on this executor to begin!");
	}
	
	public void commit() throws SQLException, InterruptedException {
		throw new IllegalStateException("There is no active transaction on this executor to commit!");
	}
	
	public void rollback() throws SQLException, InterruptedException {
		throw new IllegalStateException("There is no active transaction on this executor to rollback!");
	}
	
	private ResultSet _execute(Statement _st, String query) throws SQLException {
		return _st.executeQuery(query);
	}
	
	private void _execute_update(Statement _st, String query) throws SQLException {
		_st.executeUpdate(query);
	}
	
	/**
	 * Runs each element as an update in iteration order and stops at the first non-String element;
	 * statements run before it are not undone here.
	 */
	private void _execute_batch(Statement _st, Collection batch) throws SQLException {
		Iterator i = batch.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (o instanceof String)
				_st.executeUpdate((String)o);
			else
				throw new IllegalStateException("batch must contain String objects!");
		}
	}
	
	private void _execute_mixed_batch(Statement _st, Collection batch) throws SQLException {
		Iterator i = batch.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (o instanceof String) {
				// Leading whitespace is trimmed and the first six characters are compared ignoring
				// case: "  Select * from t" runs as a query, while "WITH x AS ..." runs as an
				// update.
				if (((String)o).trim().regionMatches(true, 0, "select", 0, 6))
					_st.executeQuery((String)o);
				else
					_st.executeUpdate((String)o);
			} else {
				throw new IllegalStateException("batch must contain String objects!");
			}
		}
	}
	
}
