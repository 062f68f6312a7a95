/*
 * Checks the persistence life cycle against pool "test", using the person and note tables
 * recreated once per class. The DataBean test follows the hook counters of Fixtures.Person to see
 * which save, load and drop calls actually reach the database. The PersistentData test drives
 * Fixtures.Note through its hand-written SQL and its loaded and dirty flags.
 */
package cz.drabevex.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The load/save/drop life cycle of DataBean (mapped) and PersistentData (own SQL).
 */
public class BeanTest {

	private static QueryExecutor qe;

	@BeforeClass
	public static void createTables() throws Exception {
		qe = DbConnectionManager.getInstance().getExecutor("test");
		qe.executeBatch(Arrays.asList(new String[] {
				"drop table if exists \"person\", \"note\"",
				"create table \"person\" (\"id\" int primary key, \"name\" varchar(20))",
				"create table \"note\" (\"id\" int primary key, \"text\" varchar(20))" }));
	}

	@Test
	public void dataBeanLifeCycle() throws Exception {
		Fixtures.Person person = new Fixtures.Person();
		person.setName("Ann");
		assertTrue(person.isDirty());
		person.save();
		// Person._insert takes max(id)+1, and on the freshly created table that is 0+1 = 1.
		assertEquals(1, person.getId());
		assertTrue(person.initializedOnSave);
		assertFalse(person.isInitialized());
		assertTrue(person.isLoaded());
		assertFalse(person.isDirty());
		// setName does not mark the bean dirty, so this save is skipped and onSave stays at one
		// until setDirty forces the write below.
		person.setName("Bea");
		person.save();
		assertEquals(1, person.saves);
		person.setDirty(true);
		person.save();
		assertEquals(2, person.saves);

		Fixtures.Person read = new Fixtures.Person();
		read.setId(1);
		read.load();
		// A second load on a bean that is already loaded does not run onLoad again, so loads stays
		// at 1; the name "Bea" shows the forced save did write.
		read.load();
		assertEquals("Bea", read.getName());
		assertEquals(1, read.loads);
		assertTrue(read.isLoaded());

		read.drop();
		assertEquals(1, read.drops);
		// drop clears the id through removeId and leaves the bean unloaded and dirty.
		assertEquals(0, read.getId());
		assertFalse(read.isLoaded());
		assertTrue(read.isDirty());
		assertTrue(qe.empty("select * from \"person\""));
	}

	@Test
	public void persistentDataLifeCycle() throws Exception {
		Fixtures.Note note = new Fixtures.Note();
		note.text = "first";
		note.save();
		assertTrue(note.isLoaded());
		note.text = "second";
		note.setDirty(true);
		note.save();
		assertEquals("second", qe.getString("select \"text\" from \"note\" where \"id\"=" + Wrapper.put(note.id)));
		note.setLoaded(false);
		note.save();
		assertFalse(note.isLoaded());

		Fixtures.Note read = new Fixtures.Note();
		read.id = note.id;
		// Marking a bean that has an id as loaded fills text through _select, and the bean stays
		// clean.
		read.setLoaded(true);
		assertEquals("second", read.text);
		assertFalse(read.isDirty());
		read.drop();
		assertEquals(0, read.id);
		assertTrue(qe.empty("select * from \"note\""));
	}
}
