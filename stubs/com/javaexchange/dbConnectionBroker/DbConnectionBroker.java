/*
 * Stand-in for the DbConnectionBroker connection pool library, which no package registry serves.
 * Written from the calls this project makes: a small pool of java.sql.DriverManager connections.
 * logFile, maxConnTime, appendLog, checkoutSec and debugLevel are accepted and not used.
 */
package com.javaexchange.dbConnectionBroker;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

public class DbConnectionBroker {

	private final String url;
	private final String user;
	private final String password;
	private final int maxConns;
	private final LinkedList all = new LinkedList();
	private final LinkedList free = new LinkedList();
	private boolean destroyed;

	/**
	 * Loads the driver and opens minConns connections.
	 * @throws IOException when the driver cannot be loaded or a connection cannot be opened
	 */
	public DbConnectionBroker(String driver, String url, String user, String password, int minConns, int maxConns,
			String logFile, double maxConnTime, boolean appendLog, int checkoutSec, int debugLevel) throws IOException {
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxConns = maxConns;
		try {
			Class.forName(driver);
			for (int i = 0; i < minConns; i++) {
				free.add(open());
			}
		} catch (Exception e) {
			destroy();
			throw new IOException("cannot open pool for " + url, e);
		}
	}

	/**
	 * A free connection, or a new one while fewer than maxConns are open; otherwise waits for
	 * freeConnection. Null after destroy(), or when a new connection cannot be opened or the wait is
	 * interrupted.
	 */
	public synchronized Connection getConnection() {
		try {
			while (free.isEmpty() && all.size() >= maxConns) {
				wait();
			}
			if (destroyed) {
				return null;
			}
			if (!free.isEmpty()) {
				return (Connection) free.removeFirst();
			}
			return open();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Returns a connection of this pool; one opened before destroy() is ignored.
	 */
	public synchronized void freeConnection(Connection conn) {
		if (all.contains(conn) && !free.contains(conn)) {
			free.add(conn);
			notifyAll();
		}
	}

	/**
	 * Closes all connections; the pool gives no more.
	 */
	public synchronized void destroy() {
		destroyed = true;
		while (!all.isEmpty()) {
			try {
				((Connection) all.removeFirst()).close();
			} catch (SQLException e) {
				// already unusable
			}
		}
		free.clear();
		notifyAll();
	}

	private Connection open() throws SQLException {
		Connection conn = DriverManager.getConnection(url, user, password);
		all.add(conn);
		return conn;
	}
}
