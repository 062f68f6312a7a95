/*
 * Checks Wrapper's conversions from Java values to SQL literal text, and back from a ResultSet
 * read on pool "test". Strings are trimmed, quoted and have quotes and backslashes doubled.
 * Numbers and booleans appear bare, while dates, times and timestamps appear quoted. Enum-style
 * objects and string arrays become quoted text. The reading side is checked for named and numbered
 * columns, SQL null, format patterns, typed accessors and timestamp reads from two threads.
 */
package cz.drabevex.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Values to SQL literals and back from a MariaDB ResultSet.
 */
public class WrapperTest {

	private static final String STAMP = "2024-01-02 03:04:05";

	/**
	 * The smallest subclass of the util Enum, used to show that put quotes its toString name.
	 */
	static class Color extends cz.drabevex.util.Enum {
		Color(String name) {
			super(name);
		}
	}

	@Test
	public void valuesToSql() throws Exception {
		Date date = Wrapper.TIMESTAMP.parse(STAMP);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Surrounding spaces are dropped, ' becomes '' and a single backslash becomes two, and
		// then the text is quoted.
		assertEquals("'it''s \\\\ x'", Wrapper.put(" it's \\ x "));
		// A null String becomes the empty quoted string, while null numbers and null objects
		// become the keyword null.
		assertEquals("''", Wrapper.put((String) null));
		// encode doubles quotes and backslashes but neither trims nor adds the outer quotes.
		assertEquals("a''b\\\\", Wrapper.encode("a'b\\"));
		assertEquals("5", Wrapper.put(5L));
		assertEquals("null", Wrapper.put((Long) null));
		assertEquals("6", Wrapper.put((short) 6));
		assertEquals("7", Wrapper.put(Integer.valueOf(7)));
		// Floating values print in Double.toString form: 1.125f gives 1.125, 2d keeps its .0, and
		// 1/3 prints 16 digits.
		assertEquals("1.125", Wrapper.put(1.125f));
		assertEquals("2.0", Wrapper.put(2d));
		assertEquals("0.125", Wrapper.put(0.125d));
		assertEquals("0.3333333333333333", Wrapper.put(Double.valueOf(1d / 3)));
		assertEquals("3.456", Wrapper.put(new BigDecimal("3.456")));
		assertEquals("8", Wrapper.put(BigInteger.valueOf(8)));
		assertEquals("true", Wrapper.put(true));
		assertEquals("false", Wrapper.put(Boolean.FALSE));
		// A Calendar is written as a full timestamp by put; putDate and putTime keep only the date
		// part or the time part.
		assertEquals("'" + STAMP + "'", Wrapper.put(cal));
		assertEquals("'2024-01-02'", Wrapper.putDate(cal));
		assertEquals("'03:04:05'", Wrapper.putTime(cal));
		assertEquals("'" + STAMP + "'", Wrapper.put(date));
		assertEquals("'2024-01-02'", Wrapper.putDate(date));
		assertEquals("'03:04:05'", Wrapper.putTime(date));
		assertEquals("'2024-01-02'", Wrapper.put(java.sql.Date.valueOf("2024-01-02")));
		assertEquals("'03:04:05'", Wrapper.put(Time.valueOf("03:04:05")));
		assertEquals("'RED'", Wrapper.put(new Color("RED")));
		// Arrays are joined with | by default, or with the given separator, and then quoted.
		assertEquals("'a|b'", Wrapper.put(new String[] {"a", "b"}));
		assertEquals("'a,b'", Wrapper.put(new String[] {"a", "b"}, ","));
	}

	@Test
	public void putObjectChoosesTheType() throws Exception {
		assertEquals("'x'", Wrapper.put((Object) "x"));
		assertEquals("true", Wrapper.put((Object) Boolean.TRUE));
		// java.sql.Date and Time extend java.util.Date, yet each keeps its own format here, while
		// a plain Date prints as a timestamp.
		assertEquals("'2024-01-02'", Wrapper.put((Object) java.sql.Date.valueOf("2024-01-02")));
		assertEquals("'03:04:05'", Wrapper.put((Object) Time.valueOf("03:04:05")));
		assertEquals("'" + STAMP + "'", Wrapper.put((Object) Wrapper.TIMESTAMP.parse(STAMP)));
		assertEquals("'" + STAMP + "'", Wrapper.put((Object) java.sql.Timestamp.valueOf(STAMP)));
		assertEquals("9", Wrapper.put((Object) Integer.valueOf(9)));
		assertEquals("null", Wrapper.put((Object) null));
	}

	@Test
	public void patterns() {
		// The text is parsed with the given pattern and then written as a literal; "3.04" with
		// H.mm gives 03:04:00 because the seconds default to zero.
		assertEquals("'2024-01-02'", Wrapper.putDate("02.01.2024", "dd.MM.yyyy"));
		assertEquals("'03:04:00'", Wrapper.putTime("3.04", "H.mm"));
		assertEquals("'" + STAMP + "'", Wrapper.putTimestamp("02.01.2024 03:04:05", "dd.MM.yyyy HH:mm:ss"));
		// Text that cannot be parsed, or null, gives the keyword null rather than an exception.
		assertEquals("null", Wrapper.putDate("tomorrow", "dd.MM.yyyy"));
		assertEquals("null", Wrapper.putTime("noon", "HH:mm"));
		assertEquals("null", Wrapper.putTimestamp(null, "dd.MM.yyyy"));
	}

	@Test
	public void datesFromTwoThreads() throws Exception {
		final String[] stamps = {STAMP, "1999-12-31 23:59:58"};
		final Throwable[] failure = new Throwable[1];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final String stamp = stamps[t];
			// Each thread gets its own ResultSet, positioned on the main thread before start, so
			// only Wrapper is shared between them.
			final ResultSet rs = DbConnectionManager.getInstance().getExecutor("test").execute("select '" + stamp + "'");
			rs.next();
			threads[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 20000; i++) {
							assertEquals("'" + stamp + "'", Wrapper.put(Wrapper.getTimestamp(rs, 1)));
						}
					} catch (Throwable e) {
						failure[0] = e;
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < 2; t++) {
			threads[t].join();
		}
		assertNull(failure[0]);
	}

	@Test
	public void valuesFromResultSet() throws Exception {
		// One row whose date and time values are text; the getters parse them, and the column none
		// is SQL null.
		ResultSet rs = DbConnectionManager.getInstance().getExecutor("test").execute(
				"select '" + STAMP + "' as \"ts\", '2024-01-02' as \"d\", '03:04:05' as \"t\", 'a|b' as \"arr\", 42 as \"n\", null as \"none\"");
		rs.next();
		assertArrayEquals(new String[] {"a", "b"}, Wrapper.getArray(rs, "arr"));
		// With , as the separator, the text a|b stays a single element.
		assertArrayEquals(new String[] {"a|b"}, Wrapper.getArray(rs, 4, ","));
		assertNull(Wrapper.getArray(rs, "none"));
		try {
			// The two-character separator || is refused with IllegalArgumentException.
			Wrapper.getArray(rs, "arr", "||");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(Wrapper.TIMESTAMP.parse(STAMP), Wrapper.getTimestamp(rs, "ts"));
		assertEquals(Wrapper.DATE.parse("2024-01-02"), Wrapper.getDate(rs, 2));
		assertEquals(Wrapper.TIME.parse("03:04:05"), Wrapper.getTime(rs, "t"));
		assertNull(Wrapper.getTimestamp(rs, "none"));
		// Text that does not parse as a date gives null.
		assertNull(Wrapper.getDate(rs, "arr"));
		// The pattern overloads return formatted strings instead of Date objects.
		assertEquals("02.01.2024", Wrapper.getDate(rs, "d", "dd.MM.yyyy"));
		assertEquals("3:04", Wrapper.getTime(rs, 3, "H:mm"));
		assertEquals("2024/01/02 03", Wrapper.getTimestamp(rs, 1, "yyyy/MM/dd HH"));
		assertEquals(2024, Wrapper.getCalendar(rs, "ts").get(Calendar.YEAR));
		assertEquals(2, Wrapper.getCalendarDate(rs, "d").get(Calendar.DAY_OF_MONTH));
		assertEquals(4, Wrapper.getCalendarTime(rs, 3).get(Calendar.MINUTE));

		// getAccessor picks a reader by Java type name, in the form Property.getType stores; the
		// value 42 reads as an Integer or a Long.
		assertEquals(Integer.valueOf(42), Wrapper.getAccessor("int").get(rs, 5));
		assertEquals(Long.valueOf(42), Wrapper.getAccessor("long").get(rs, 5));
		// SQL null reads as 0 for the primitive names int and short, but as null for BigInteger.
		assertEquals(Integer.valueOf(0), Wrapper.getAccessor("int").get(rs, 6));
		assertEquals(Short.valueOf((short) 0), Wrapper.getAccessor("short").get(rs, 6));
		assertNull(Wrapper.getAccessor("java.math.BigInteger").get(rs, 6));
		assertEquals("42", Wrapper.getAccessor("java.lang.String").get(rs, 5));
		// The second argument chooses the SQL kind: java.util.Date with "date" gives a
		// java.sql.Date, and without it a Timestamp.
		assertEquals(java.sql.Date.valueOf("2024-01-02"), Wrapper.getAccessor("java.util.Date", "date").get(rs, 2));
		assertEquals(java.sql.Timestamp.valueOf(STAMP), Wrapper.getAccessor("java.util.Date").get(rs, 1));
		assertTrue(Wrapper.getAccessor("java.util.Calendar", "time").get(rs, 3) instanceof Calendar);
		try {
			// A type with no accessor, such as Object, is refused.
			Wrapper.getAccessor("java.lang.Object");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
