/*
 * Exercises the QueryExecutor of pool "test": scalar and collection getters, empty results,
 * batches, transactions and bean mapping. A class-level setup recreates four tables, including one
 * named after Tag's nested class name and one with auto_increment ids. Before each test the num
 * table is reset to the rows 1 and 2, so every count starts at two.
 */
package cz.drabevex.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.sql.mapping.MappingException;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The executor of pool "test" from /db.properties: plain SQL, batches, transactions, mapped objects.
 */
public class QueryExecutorTest {

	private static QueryExecutor qe;

	@BeforeClass
	public static void createTables() throws Exception {
		qe = DbConnectionManager.getInstance().getExecutor("test");
		// The tables match the mappings: item for Item, "Fixtures$Tag" from Tag's class name, and
		// auto_row for AutoRow.
		qe.executeBatch(Arrays.asList(new String[] {
				"drop table if exists \"num\", \"item\", \"Fixtures$Tag\", \"auto_row\"",
				"create table \"num\" (\"id\" int primary key, \"name\" varchar(20))",
				"create table \"item\" (\"id\" int primary key, \"name\" varchar(40), \"created\" datetime, \"active\" boolean)",
				"create table \"Fixtures$Tag\" (\"id\" bigint primary key, \"label\" varchar(20))",
				"create table \"auto_row\" (\"id\" bigint auto_increment primary key, \"label\" varchar(20))" }));
	}

	@Before
	public void twoRows() throws SQLException {
		qe.executeUpdate("delete from \"num\"");
		qe.executeUpdate("insert into \"num\" values (1,'one'),(2,'two')");
	}

	private int count() throws SQLException {
		return qe.getInt("select count(*) from \"num\"");
	}

	@Test
	public void executorFromDbProperties() throws Exception {
		assertEquals("test", qe.getDatabase());
		// Reads the log written during pool setup and expects the initialization line for pool
		// test.
		String log = new String(Files.readAllBytes(Paths.get("target/db-test.log")));
		assertTrue(log, log.contains("Initialized pool test"));
	}

	@Test
	public void plainSql() throws SQLException {
		// execute returns the open ResultSet; next being true shows there is at least one row.
		assertTrue(qe.execute("select \"name\" from \"num\"").next());
		assertEquals("two", qe.getString("select \"name\" from \"num\" where \"id\"=2"));
		assertEquals(2, qe.getInt("select count(*) from \"num\""));
		assertEquals(3, qe.getShort("select 3"));
		assertEquals(4, qe.getByte("select 4"));
		assertTrue(qe.getBoolean("select true"));
		assertEquals(1.5f, qe.getFloat("select 1.5"), 0);
		assertEquals(2.25, qe.getDouble("select 2.25"), 0);
		// BigDecimal.equals compares scale as well as value, so the literal 1.50 must come back
		// with scale 2.
		assertEquals(new BigDecimal("1.50"), qe.getDecimal("select 1.50"));
		assertEquals(java.sql.Date.valueOf("2024-01-02"), qe.getDate("select date '2024-01-02'"));
		assertEquals(Time.valueOf("03:04:05"), qe.getTime("select time '03:04:05'"));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), qe.getTimestamp("select timestamp '2024-01-02 03:04:05'"));
		String ordered = "select \"name\" from \"num\" order by \"id\"";
		// Copying the result into an ArrayList makes equality compare the elements in order,
		// whatever Collection type was returned.
		assertEquals(Arrays.asList(new String[] {"one", "two"}), new ArrayList(qe.getCollectionOfStrings(ordered)));
		assertEquals(Arrays.asList(new Integer[] {1, 2}), new ArrayList(qe.getCollectionOfIntegers("select \"id\" from \"num\" order by 1")));
		assertEquals(Arrays.asList(new BigDecimal[] {new BigDecimal("0.5")}), new ArrayList(qe.getCollectionOfDecimals("select 0.5")));
		Map map = new HashMap();
		map.put("1", "one");
		map.put("2", "two");
		// getMap takes the first column as key and the second as value, both as strings, so id 1
		// maps to "1" -> "one".
		assertEquals(map, qe.getMap("select \"id\", \"name\" from \"num\""));
		// The rows read ONE and TWO, yet "two" is found, so contains ignores case.
		assertTrue(qe.contains("two", "select upper(\"name\") from \"num\""));
		assertFalse(qe.contains("three", ordered));
		assertFalse(qe.empty(ordered));
		assertTrue(qe.empty("select * from \"num\" where \"id\"=3"));
	}

	@Test
	public void emptyResults() throws SQLException {
		// Scalar getters for primitives and String throw SQLException when there is no row, while
		// the decimal and date getters return null.
		String none = "select \"id\" from \"num\" where \"id\"=3";
		try {
			qe.getInt(none);
			fail();
		} catch (SQLException expected) {
		}
		try {
			qe.getString(none);
			fail();
		} catch (SQLException expected) {
		}
		assertNull(qe.getDecimal(none));
		assertNull(qe.getDate(none));
		assertNull(qe.getTime(none));
		assertNull(qe.getTimestamp(none));
	}

	@Test
	public void batchesAreAllOrNothing() throws SQLException {
		// Both inserts go through, so the count rises from 2 to 4.
		qe.executeBatch(Arrays.asList(new String[] {"insert into \"num\" values (3,'a')", "insert into \"num\" values (4,'b')"}));
		assertEquals(4, count());
		try {
			// The second statement fails on a table that does not exist, and the count stays at 4,
			// so the first insert of the batch is undone as well.
			qe.executeBatch(Arrays.asList(new String[] {"insert into \"num\" values (5,'c')", "insert into \"missing\" values (1)"}));
			fail();
		} catch (SQLException expected) {
		}
		assertEquals(4, count());
		try {
			// A batch element that is not a String is refused with IllegalStateException, and row
			// 5 from this batch is not kept either.
			qe.executeBatch(Arrays.asList(new Object[] {"insert into \"num\" values (5,'c')", Integer.valueOf(6)}));
			fail();
		} catch (IllegalStateException expected) {
		}
		qe.executeUpdate("insert into \"num\" values (7,'d')");
		// a refused batch leaves no open transaction behind on the pooled connection
		assertTrue(qe.empty("select * from \"num\" where \"id\"=5"));
		// Rows 1 to 4 plus row 7 make five.
		assertEquals(5, count());
		// executeMixedBatch accepts a select among the updates; deleting ids above 2 leaves two
		// rows.
		qe.executeMixedBatch(Arrays.asList(new String[] {"select * from \"num\"", "delete from \"num\" where \"id\">2"}));
		assertEquals(2, count());
	}

	@Test
	public void transactions() throws Exception {
		// beginTransaction returns a separate executor tied to the transaction, and qe itself
		// stays outside it.
		QueryExecutor tx = qe.beginTransaction();
		assertTrue(tx.isInTransaction());
		tx.executeUpdate("insert into \"num\" values (3,'a')");
		// The uncommitted row is visible inside the transaction, so the count is 3.
		assertEquals(3, tx.getInt("select count(*) from \"num\""));
		tx.commit();
		assertEquals(3, count());
		try {
			// After commit the transaction executor is finished, and any further use throws
			// IllegalStateException.
			tx.execute("select 1");
			fail();
		} catch (IllegalStateException expected) {
		}
		tx = qe.beginTransaction();
		tx.executeBatch(Arrays.asList(new String[] {"delete from \"num\""}));
		tx.rollback();
		// The rollback undid the delete, so the three rows remain.
		assertEquals(3, count());
		tx = qe.beginTransaction();
		try {
			// A transaction cannot be opened from inside another one.
			tx.beginTransaction();
			fail();
		} catch (IllegalStateException expected) {
		}
		tx.rollback();
		try {
			// commit and rollback are refused on an executor that is not in a transaction.
			qe.commit();
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			qe.rollback();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertFalse(qe.isInTransaction());
	}

	@Test
	public void objectsFromQueries() throws Exception {
		Fixtures.Item item = new Fixtures.Item();
		item.setId(1);
		item.setName("x");
		qe.executeUpdate("delete from \"item\"");
		// insert reads the bean's current values, so the same object is stored twice, under id 1
		// and then id 2.
		qe.insert(item);
		item.setId(2);
		qe.insert(item);
		Fixtures.Item read = (Fixtures.Item) qe.select("select * from \"item\" where \"id\"=2", Fixtures.Item.class);
		assertEquals(2, read.getId());
		assertEquals("x", read.getName());
		// A query with no row gives null rather than an exception.
		assertNull(qe.select("select * from \"item\" where \"id\"=3", Fixtures.Item.class));
		Collection all = qe.selectCollection("select \"id\", \"name\" from \"item\" order by \"id\"", Fixtures.Item.class);
		assertEquals(2, all.size());
		assertEquals(1, ((Fixtures.Item) all.iterator().next()).getId());
		try {
			// String has no mapping, so select throws MappingException.
			qe.select("select 1", String.class);
			fail();
		} catch (MappingException expected) {
		}
	}

	@Test
	public void objectsById() throws Exception {
		qe.executeUpdate("delete from \"item\"");
		Fixtures.Item item = new Fixtures.Item();
		item.setId(7);
		// The apostrophe tests quoting in the generated SQL, and Date(0) checks that epoch
		// millisecond 0 survives the datetime round trip.
		item.setName("it's");
		item.setCreated(new Date(0));
		item.setActive(true);
		qe.insert(item);
		Fixtures.Item read = new Fixtures.Item();
		read.setId(7);
		// select(bean) fills the given bean in place, looking the row up by its id.
		qe.select(read);
		assertEquals("it's", read.getName());
		assertEquals(0, read.getCreated().getTime());
		assertTrue(read.isActive());
		item.setName("changed");
		qe.update(item);
		assertEquals("changed", qe.getString("select \"name\" from \"item\" where \"id\"=7"));
		qe.delete(item);
		assertTrue(qe.empty("select * from \"item\""));

		qe.executeUpdate("delete from \"Fixtures$Tag\"");
		// Tag's generator is configured with start 100, so the single row's id is 100 when this is
		// the first use of the shared counter.
		qe.insert(new Fixtures.Tag());
		assertEquals(100, qe.getInt("select \"id\" from \"Fixtures$Tag\""));

		Fixtures.AutoRow auto = new Fixtures.AutoRow();
		auto.setLabel("a");
		try {
			// the row is inserted; the id query (last_auto_value) is not MariaDB's
			qe.insert(auto);
			fail();
		} catch (SQLException expected) {
		}
		assertEquals("a", qe.getString("select \"label\" from \"auto_row\""));
	}
}
