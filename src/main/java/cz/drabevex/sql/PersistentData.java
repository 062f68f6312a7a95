package cz.drabevex.sql;

import java.sql.SQLException;

/**
 * Predek perzistentnich dat.
 * Pri modifikaci dat se zavola init, provede se operace nad executorem
 * a nakonec se zavola release.
 */
public abstract class PersistentData {

	private DbConnectionManager _manager;
	private String _dataSource;
	protected QueryExecutor qe;
	private boolean dirty=true;
	private boolean loaded=false;

	public PersistentData(String dataSource){
		this._dataSource=dataSource;
	}

	/**
	 * Test existence ID.
	 *
	 * @return boolean
	 */
	protected abstract boolean hasId();

	/**
	 * Odstrani ID.
	 * Vola se po smazani dat.
	 */
	protected abstract void removeId();

	/**
	 * Provede SELECT.
	 *
	 * @throws SQLException
	 */
	//abstract polozka soucasti modelu
	protected abstract void _select() throws SQLException;

	/**
	 * Provede INSERT.
	 *
	 * @throws SQLException
	 */
	//abstract polozka soucasti modelu
	protected abstract void _insert() throws SQLException;

	/**
	 * Provede UPDATE.
	 *
	 * @throws SQLException
	 */
	//abstract polozka soucasti modelu
	protected abstract void _update() throws SQLException;

	/**
	 * Provede DELETE.
	 *
	 * @throws SQLException
	 */
	//abstract polozka soucasti modelu
	protected abstract void _delete() throws SQLException;

	/**
	 * Ziska manager a executor pro datovy zdroj.
	 */
	protected void init(){
		_manager=DbConnectionManager.getInstance();
		qe=_manager.getExecutor(_dataSource);
	}

	/**
	 * Load SQL wrapper for data bean.
	 * @throws SQLException
	 */
	public void load() throws SQLException{
		// Queries only when not loaded or marked dirty.
		if(!loaded || dirty){
			this.init();
			try {
				_select();
			} finally {
				release();
			}
		}
		loaded=true;
		dirty=false;
	}

	/**
	 * Save SQL wrapper for data bean.
	 * @throws SQLException
	 */
	public void save() throws SQLException{
		// Unlike DataBean, the flags change only when a write actually happens; saving a clean
		// bean leaves loaded as it was.
		if(dirty){
			init();
			try {
				if (hasId()){
					_update();
				} else {
					_insert();
				}
			} finally {
				release();
			}
			loaded=true;
			dirty=false;
		}
	}

	/**
	 * Drop for data bean.
	 * @throws SQLException
	 */
	public void drop() throws SQLException{
		if (hasId()){
			init();
			try {
				_delete();
			} finally {
				release();
			}
			// Clearing the id after the delete makes the next save() insert.
			removeId();
		}
		// Reset even without an id, so the next load() queries again.
		loaded=false;
		dirty=true;
	}
	
	/**
	 * Pri true nacte data, jinak jen zrusi priznak nacteni.
	 * @param ld
	 * @throws SQLException
	 */
	public void setLoaded(boolean ld) throws SQLException {
		if (ld) { 
			this.load();
		} else {
			loaded = false;
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setDirty(boolean flag) {
		this.dirty = flag;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Uvolni manager a zneplatni jeho referenci v tomto objektu.
	 * Zavolat po dokonceni prace.
	 */
	protected void release() {
		if (_manager!=null){
			_manager.release();
		}
		// Nulling the manager keeps a repeated release() or finalize() from lowering the client
		// count twice.
		_manager=null;
		qe=null;
	}

	protected void finalize() {
		if (_manager!=null){
			_manager.release();
		}
	}

}
