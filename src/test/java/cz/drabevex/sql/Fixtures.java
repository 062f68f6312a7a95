/*
 * Supplies the bean classes the tests persist. Item, Tag, AutoRow and Group are plain beans whose
 * accessors the mapping layer finds by reflection, and Sequence generates ids from a parameter.
 * Person and Note save themselves on pool "test". Person uses the inherited mapped SQL but
 * supplies its own id and counts hook calls, while Note writes every statement by hand. Both take
 * max(id)+1 as the next id, so an empty table starts at 1.
 */
package cz.drabevex.sql;

import cz.drabevex.sql.mapping.Generator;
import cz.drabevex.sql.mapping.MappingException;

import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

/**
 * Classes of the tests; the mapped ones are in src/test/resources/executor-mappings.xml.
 */
public class Fixtures {

	/** Generator none. */
	public static class Item {
		private int id;
		private String name;
		private Date created;
		private boolean active;

		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
		/**
		 * The boolean uses the is prefix, which Property's getter lookup reaches after get fails.
		 */
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
	}

	/** Generator custom, table named after the class. */
	public static class Tag {
		private long id;
		private String label;

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
	}

	/** Ids start at the "start" parameter. */
	public static class Sequence implements Generator {
		/**
		 * Static, so every Sequence instance in the JVM shares one counter, and each call advances
		 * it by one.
		 */
		private static long next;

		public Object generate(Properties parameters) {
			// With start=100 the first call returns 100 and the next returns 101.
			return Long.valueOf(Long.parseLong(parameters.getProperty("start")) + next++);
		}
	}

	/** Generator auto. */
	public static class AutoRow extends Tag {
	}

	/** Mapped as a group, without a table. */
	public static class Group extends AutoRow {
	}

	/** A DataBean with generator none: its insert takes the next free id. */
	public static class Person extends DataBean {
		private int id;
		private String name;
		int loads, saves, drops;
		boolean initializedOnSave;

		public Person() { super("test"); }
		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		/**
		 * An id of 0, the default for a new bean, counts as no id; removeId restores that value.
		 */
		protected boolean hasId() { return id != 0; }
		protected void removeId() { id = 0; }

		protected void _insert() throws SQLException, MappingException {
			// Runs before the mapped insert so the inserted row carries this id; coalesce turns
			// the max of an empty table into 0, which gives id 1.
			id = qe.getInt("select coalesce(max(\"id\"),0)+1 from \"person\"");
			super._insert();
		}

		public void onLoad() { loads++; }
		/**
		 * Records isInitialized at the moment onSave runs, so the life-cycle test can check that
		 * state afterwards.
		 */
		public void onSave() { saves++; initializedOnSave = isInitialized(); }
		public void onDrop() { drops++; }
	}

	/** PersistentData with its own SQL. */
	public static class Note extends PersistentData {
		int id;
		String text;

		public Note() { super("test"); }

		protected boolean hasId() { return id != 0; }
		protected void removeId() { id = 0; }

		protected void _select() throws SQLException {
			// Wrapper.put writes the int id as a bare number literal.
			text = qe.getString("select \"text\" from \"note\" where \"id\"=" + Wrapper.put(id));
		}

		protected void _insert() throws SQLException {
			// Same next-id rule as Person: the first note in an empty table gets id 1.
			id = qe.getInt("select coalesce(max(\"id\"),0)+1 from \"note\"");
			qe.executeUpdate("insert into \"note\" values (" + Wrapper.put(id) + "," + Wrapper.put(text) + ")");
		}

		protected void _update() throws SQLException {
			qe.executeUpdate("update \"note\" set \"text\"=" + Wrapper.put(text) + " where \"id\"=" + Wrapper.put(id));
		}

		protected void _delete() throws SQLException {
			qe.executeUpdate("delete from \"note\" where \"id\"=" + Wrapper.put(id));
		}
	}
}
