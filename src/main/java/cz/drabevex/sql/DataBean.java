package cz.drabevex.sql;

import cz.drabevex.sql.mapping.MappingException;

import java.sql.SQLException;

/**
 * Data bean.
 * Bean ma implementovat metody definovane v DataBean ktera pri modifikaci dat
 * zavola init, pote zavola operaci nad executorem a nakonec release.
 */
public abstract class DataBean {

	private DbConnectionManager _manager;
	private String _dataSource;
	private boolean dirty = true;
	private boolean loaded = false;

	protected QueryExecutor qe;

	/**
	 * Konstruktor.
	 * @param dataSource
	 */
	protected DataBean(String dataSource) {
		this._dataSource = dataSource;
	}

	/**
	 * Ziska manager a executor pro datovy zdroj.
	 */
	protected void init() {
		_manager = DbConnectionManager.getInstance();
		qe = _manager.getExecutor(_dataSource);
	}

	/**
	 * Test existence ID.
	 * @return
	 */
	protected abstract boolean hasId();

	/**
	 * Odstrani ID.
	 * Vola se po smazani dat.
	 */
	protected abstract void removeId();

	/**
	 * Provede SELECT.
	 * @throws SQLException
	 * @throws MappingException
	 */
	protected void _select() throws SQLException, MappingException {
		qe.select(this);
	}

	/**
	 * Provede INSERT.
	 * @throws SQLException
	 * @throws MappingException
	 */
	protected void _insert() throws SQLException, MappingException {
		qe.insert(this);
	}

	/**
	 * Provede UPDATE.
	 * @throws SQLException
	 * @throws MappingException
	 */
	protected void _update() throws SQLException, MappingException {
		qe.update(this);
	}

	/**
	 * Provede DELETE.
	 * @throws SQLException
	 * @throws MappingException
	 */
	protected void _delete() throws SQLException, MappingException {
		qe.delete(this);
	}

	/**
	 * Metoda spustena po nacteni dat.
	 * Muze byt pouzita napriklad k setrideni dat.
	 * Defaultne nedela nic, je mozne override podtridy.
	 */
	public void onLoad() {
		// empty
	}

	/**
	 * Metoda spustena po ulozeni dat.
	 * Defaultne nedela nic, je mozne override podtridy.
	 */
	public void onSave() {
		// empty
	}

	/**
	 * Metoda spustena po smazani dat.
	 * Defaultne nedela nic, je mozne override podtridy.
	 */
	public void onDrop() {
		// empty
	}

	/**
	 * Load SQL wrapper for data bean.
	 * @throws SQLException
	 * @throws MappingException
	 */
	public void load() throws SQLException, MappingException {
		// Queries only when never loaded or marked dirty; otherwise load() returns without
		// touching the database and onLoad() is not called.
		if (!loaded || dirty) {
			init();
			try {
				_select();
				onLoad();
			} finally {
				release();
			}
		}
		// Reached only if the select did not throw, so a failed load leaves both flags as they
		// were.
		loaded = true;
		dirty = false;
	}

	/**
	 * Save SQL wrapper for data bean.
	 * @throws SQLException
	 * @throws MappingException
	 */
	public void save() throws SQLException, MappingException {
		// A clean bean is not written; hasId() decides between UPDATE for an existing row and
		// INSERT for a new one.
		if (dirty) {
			init();
			try {
				if (hasId()) {
					_update();
				} else {
					_insert();
				}
				// onSave() runs before release(), while qe still refers to the executor.
				onSave();
			} finally {
				release();
			}
		}
		loaded = true;
		dirty = false;
	}

	/**
	 * Drop for data bean.
	 * @throws SQLException
	 * @throws MappingException
	 */
	public void drop() throws SQLException, MappingException {
		if (hasId()) {
			init();
			try {
				_delete();
				onDrop();
			} finally {
				release();
			}
			// The id is cleared after the delete, so a later save() goes down the INSERT branch.
			removeId();
		}
		// Reset even when there was no id, so the next load() queries again and the next save()
		// writes.
		loaded = false;
		dirty = true;
	}

	/**
	 * Pri true nacte data, jinak jen zrusi priznak nacteni.
	 * @param ld
	 * @throws SQLException
	 * @throws MappingException
	 */
	public void setLoaded(boolean ld) throws SQLException, MappingException {
		if (ld) {
			load();
		} else {
			loaded = false;
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setDirty(boolean flag) {
		dirty = flag;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDataSource(String dataSource){
		this._dataSource = dataSource;
	}

	public String getDataSource(){
		return _dataSource;
	}

	/**
	 * qe is non-null only between init() and release().
	 */
	public boolean isInitialized() {
		if (qe != null) { return true; }
		return false;
	}

	/**
	 * Uvolni manager a zneplatni jeho referenci v tomto objektu.
	 * Zavolat po dokonceni prace.
	 */
	protected void release() {
		// Both references are nulled, so a second release() or finalize() does not lower the
		// manager's client count again.
		if (_manager != null) {
			_manager.release();
		}
		_manager = null;
		qe = null;
	}

	/**
	 * Uvolni manager, pokud nebyl uvolnen pres release().
	 */
	protected void finalize() {
		if (_manager != null) {
			_manager.release();
		}
	}

}
