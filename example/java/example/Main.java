/*
 * Runs a full bean life cycle against the "example" pool. It recreates the example_person table,
 * saves two Person beans, loads one by id into a fresh bean, renames it and saves it again. It
 * then lists every row as Person objects, drops one bean, lists again and releases the manager.
 */
package example;

import cz.drabevex.sql.DbConnectionManager;
import cz.drabevex.sql.QueryExecutor;
import cz.drabevex.sql.Wrapper;

/**
 * Saves, loads, updates, lists and drops Person beans in MariaDB.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		DbConnectionManager manager = DbConnectionManager.getInstance();
		QueryExecutor qe = manager.getExecutor("example");
		// Dropping first lets the example run again on a database that already has the table.
		qe.executeUpdate("drop table if exists \"example_person\"");
		qe.executeUpdate("create table \"example_person\" (\"id\" int primary key, \"name\" varchar(40), \"born\" date)");

		Person ada = new Person();
		ada.setName("Ada Lovelace");
		ada.setBorn(Wrapper.DATE.parse("1815-12-10"));
		ada.save();
		Person alan = new Person();
		alan.setName("Alan Turing");
		alan.setBorn(Wrapper.DATE.parse("1912-06-23"));
		alan.save();
		System.out.println("saved: " + ada + ", " + alan);

		Person loaded = new Person();
		// The id was assigned by the earlier save, so the fresh bean can find that row.
		loaded.setId(ada.getId());
		loaded.load();
		System.out.println("loaded: " + loaded);
		loaded.setName("Ada King");
		loaded.save();

		String all = "select * from \"example_person\" order by \"id\"";
		System.out.println("listed: " + qe.selectCollection(all, Person.class));
		alan.drop();
		System.out.println("after drop: " + qe.selectCollection(all, Person.class));
		// Gives back the hold on the shared manager that getInstance took at the start.
		manager.release();
	}
}
