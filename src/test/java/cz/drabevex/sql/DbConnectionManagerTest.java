/*
 * Builds this JVM's DbConnectionManager from db.properties plus extra pool entries. It then checks
 * pool setup, log output, lending connections by pool name and the counting of getInstance and
 * release calls. The nourl entries define a pool without a URL, which is expected to be skipped.
 * The bad entries carry unparsable numbers, yet that pool is still expected to be created, and the
 * log file records each case. The tests share the manager field, and it is replaced after a test
 * releases the last hold.
 */
package cz.drabevex.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pools from given properties; this JVM's manager is created here (each test class has its own).
 */
public class DbConnectionManagerTest {

	private static final File LOG = new File("target/manager-test.log");
	private static DbConnectionManager manager;

	@BeforeClass
	public static void createManager() throws Exception {
		// Deleting the log first means the contains checks see only this run's lines.
		LOG.delete();
		Properties props = new Properties();
		props.load(DbConnectionManagerTest.class.getResourceAsStream("/db.properties"));
		// Sends the manager's log to a file the test can read back.
		props.setProperty("logfile", LOG.getPath());
		props.setProperty("nourl.driver", "org.mariadb.jdbc.Driver");
		props.setProperty("bad.driver", "org.mariadb.jdbc.Driver");
		props.setProperty("bad.url", props.getProperty("test.url"));
		props.setProperty("bad.minConns", "x");
		props.setProperty("bad.maxConnTime", "y");
		manager = DbConnectionManager.getInstance(props);
	}

	@Test
	public void poolsFromProperties() throws Exception {
		assertEquals(1, manager.getExecutor("test").getInt("select 1"));
		assertEquals("test", manager.getExecutor("test").getDatabase());
		assertNull(manager.getPool("nourl"));
		assertNotNull(manager.getPool("bad"));
		String log = new String(Files.readAllBytes(LOG.toPath()));
		assertTrue(log, log.contains("No URL specified for nourl"));
		assertTrue(log, log.contains("Invalid minConns value x for bad"));
		assertTrue(log, log.contains("Invalid maxConnTime value y for bad"));
		assertTrue(log, log.contains("Initialized pool test"));
	}

	@Test
	public void connectionsByPoolName() throws Exception {
		Connection conn = manager.getConnection("test");
		assertTrue(conn.createStatement().executeQuery("select 1").next());
		manager.freeConnection("test", conn);
		assertNotNull(manager.getPool("test"));
		assertNull(manager.getConnection("unknown"));
		assertNull(manager.getPool("unknown"));
		assertNull(manager.getExecutor("unknown"));
	}

	@Test
	public void lastReleaseDestroysPools() throws Exception {
		DbConnectionManager second = DbConnectionManager.getInstance();
		Connection conn = second.getConnection("test");
		second.freeConnection("test", conn);
		// Two holds are open: releasing the second one leaves the pooled connection open, and only
		// the release by the first hold closes it.
		second.release();
		assertFalse(conn.isClosed());
		manager.release();
		assertTrue(conn.isClosed());
		// Takes a new manager so the later tests have live pools again.
		manager = DbConnectionManager.getInstance();
		assertEquals(1, manager.getExecutor("test").getInt("select 1"));
	}

	@Test
	public void clientsCountedAcrossThreads() throws Exception {
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			threads[t] = new Thread() {
				public void run() {
					// Each round takes one hold and gives it back. The outer manager hold never
					// goes away, so the count should not reach zero and getInstance should keep
					// returning the same object; the early return only runs if a different manager
					// appears.
					for (int i = 0; i < 1000000; i++) {
						DbConnectionManager current = DbConnectionManager.getInstance();
						current.release();
						if (current != manager) {
							return;
						}
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < 2; t++) {
			threads[t].join();
		}
		// If the two threads had lost a count update, a release could have reached zero and
		// destroyed the pools this query needs.
		assertEquals(1, manager.getExecutor("test").getInt("select 1"));
	}
}
