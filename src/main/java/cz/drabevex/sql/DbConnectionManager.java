package cz.drabevex.sql;

import com.javaexchange.dbConnectionBroker.DbConnectionBroker;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Databazovy manager pro connector pooly a executory.
 * Spravuje connector broker pooly a instance query executoru
 */
public class DbConnectionManager {

	private static DbConnectionManager instance;
	/**
	 * Number of getInstance() calls not yet matched by release(); pools are destroyed only when it
	 * returns to zero.
	 */
	private static int clients;

	private PrintWriter log;
	private Hashtable pools = new Hashtable();
	private Hashtable executors = new Hashtable();

	/**
	 * Vraci instanci manageru.
	 * Metoda je klic pro singleton.
	 * @return
	 */
	public static synchronized DbConnectionManager getInstance() {
		// The instance is created when there is none, at first and after the last release(); later
		// calls, including getInstance(Properties), ignore their properties and return it.
		if (instance == null) {
			instance = new DbConnectionManager();
		}
		clients++;
		return instance;
	}

	/**
	 * Vraci instanci manageru.
	 * Metoda je klic pro singleton.
	 * @return
	 */
	public static synchronized DbConnectionManager getInstance(Properties dbProps) {
		if (instance == null) {
			instance = new DbConnectionManager(dbProps);
		}
		clients++;
		return instance;
	}

	/**
	 * Konstruktor.
	 */
	private DbConnectionManager() {
		init();
	}

	/**
	 * Konstruktor.
	 * @param dbProps
	 */
	private DbConnectionManager(Properties dbProps) {
		init(dbProps);
	}

	/**
	 * Vraci connector z poolu.
	 *
	 * @param name - jmeno poolu (index do properties souboru)
	 * @return null - pokud pool neexistuje
	 */
	public Connection getConnection(String name) {
		// Returns null for a pool name that was never created or failed to open.
		DbConnectionBroker pool = (DbConnectionBroker) pools.get(name);
		if (pool != null) { return pool.getConnection(); }
		return null;
	}

	/**
	 * Uvolni connector zpet do poolu.
	 * @param name - jmeno poolu (index do properties souboru)
	 * @param conn
	 */
	public void freeConnection(String name, Connection conn) {
		DbConnectionBroker pool = (DbConnectionBroker) pools.get(name);
		// An unknown pool name or a null connection is ignored.
		if ((pool != null) && (conn != null)) { pool.freeConnection(conn); }
	}

	/**
	 * Vraci executor.
	 * @param name
	 * @return
	 */
	public QueryExecutor getExecutor(String name) {
		return (QueryExecutor) executors.get(name);
	}

	/**
	 * Vraci pool.
	 * @param name - jmeno poolu (index do properties souboru)
	 * @return
	 */
	public DbConnectionBroker getPool(String name) {
		return (DbConnectionBroker) pools.get(name);
	}

	/**
	 * Odhlasi klienta; pri poslednim klientovi zrusi vsechny pooly.
	 */
	public void release() {
		// Each client releases once; only the last one destroys the brokers and drops the manager, so
		// the next getInstance() creates new pools. The count is kept under the lock of getInstance().
		synchronized (DbConnectionManager.class) {
			if (--clients != 0) {
				// Pooly se rusi az pri poslednim klientovi
				return;
			}
			// Uvolnim
			Enumeration allPools = pools.elements();
			while (allPools.hasMoreElements()) {
				DbConnectionBroker pool = (DbConnectionBroker) allPools.nextElement();
				pool.destroy();
			}
			instance = null;
		}
	}

	/**
	 * Vytvari pooly.
	 * @param props
	 */
	private void createPools(Properties props) {
		Enumeration propNames = props.propertyNames();
		while (propNames.hasMoreElements()) {
			String name = (String) propNames.nextElement();
			// Any key ending in ".driver" defines a pool; its name is the part before the last
			// dot, e.g. "main.driver" gives "main" and "a.b.driver" gives "a.b".
			if (name.endsWith(".driver")) {
				String poolName = name.substring(0, name.lastIndexOf("."));
				String driver = props.getProperty(poolName + ".driver");
				if (driver == null) {
					log("No Driver specified for " + poolName);
					continue;
				}
				String url = props.getProperty(poolName + ".url");
				if (url == null) {
					log("No URL specified for " + poolName);
					continue;
				}
				String user = props.getProperty(poolName + ".user");
				String password = props.getProperty(poolName + ".password");
				// Defaults: minConns 1, maxConns 5, maxConnTime 1.0, checkoutSec 0, appendLog
				// false, debugLevel 1. An unparsable minConns or maxConns becomes 0, not the
				// default.
				String minconn = props.getProperty(poolName + ".minConns", "1");
				int min;
				try {
					min = Integer.valueOf(minconn).intValue();
				} catch (NumberFormatException e) {
					log("Invalid minConns value " + minconn + " for " + poolName);
					min = 0;
				}
				String maxconn = props.getProperty(poolName + ".maxConns", "5");
				int max;
				try {
					max = Integer.valueOf(maxconn).intValue();
				} catch (NumberFormatException e) {
					log("Invalid maxConns value " + maxconn + " for " + poolName);
					max = 0;
				}
				String conntime = props.getProperty(poolName + ".maxConnTime", "1.0");
				double connTime;
				try {
					connTime = Double.valueOf(conntime).doubleValue();
				} catch (NumberFormatException e) {
					log("Invalid maxConnTime value " + conntime + " for " + poolName);
					connTime = 1.0;
				}
				String logFile = props.getProperty(poolName + ".logFile");
				String checkout = props.getProperty(poolName + ".checkoutSec", "0");
				int checkoutSec;
				try {
					checkoutSec = Integer.valueOf(checkout).intValue();
				} catch (NumberFormatException e) {
					log("Invalid checkoutSec value " + checkout + " for " + poolName);
					checkoutSec = 0;
				}
				String append = props.getProperty(poolName + ".appendLog", "false");
				boolean appendLog;
				try {
					appendLog = Boolean.valueOf(append).booleanValue();
				} catch (NumberFormatException e) {
					log("Invalid appendLog value " + append + " for " + poolName);
					appendLog = false;
				}
				String debug = props.getProperty(poolName + ".debugLevel", "1");
				int debugLevel;
				try {
					debugLevel = Integer.valueOf(debug).intValue();
				} catch (NumberFormatException e){
					log("Invalid debugLevel value " + debug + " for " + poolName);
					debugLevel = 1;
				}
				DbConnectionBroker pool;
				try {
					pool = new DbConnectionBroker(driver, url, user, password, min, max, logFile, connTime, appendLog, checkoutSec, debugLevel);
				} catch (IOException e) {
					log(e, "failed open pool " + poolName);
					continue;
				}
				// Pool and executor share the pool name, which is the data source name that beans
				// pass to getExecutor(); a pool that failed to open has neither, so getExecutor()
				// returns null.
				pools.put(poolName, pool);
				executors.put(poolName, new QueryExecutor(poolName, pool));
				log("Initialized pool " + poolName);
			}
		}
	}

	private void init() {
		// Nacteni konfiguracniho souboru z classpath (i z jar souboru)
		InputStream is = getClass().getResourceAsStream("/db.properties");
		Properties dbProps = new Properties();
		try (is) {
			dbProps.load(is);
		} catch (Exception e) {
			System.err.println("Can't read the properties file. " + "Make sure db.properties is in the CLASSPATH");
			return;
		}
		init(dbProps);
	}

	private void init(Properties dbProps) {
		String logFile = dbProps.getProperty("logfile", "DbConnectionManager.log");
		try {
			// Appends to the file with autoflush; the System.err fallback is created without
			// autoflush.
			log = new PrintWriter(new FileWriter(logFile, true), true);
		} catch (IOException e) {
			System.err.println("Can't open the log file: " + logFile);
			log = new PrintWriter(System.err);
		}
		createPools(dbProps);
	}

	private void log(String msg) {
		log.println(new Date() + ": " + msg);
	}

	private void log(Throwable e, String msg) {
		log.println(new Date() + ": " + msg);
		e.printStackTrace(log);
	}

}
