/*
 * Converts Java values into SQL literal text through the overloaded put methods, and reads
 * result-set columns back into Java values through the get methods and the per-type Accessor
 * objects. Strings are quoted with a single quote and escaped by encode; most null inputs become
 * the bare keyword null, but a null String or Enum becomes an empty quoted literal. Dates are
 * written and parsed with the three shared formats TIMESTAMP, DATE and TIME, so a value written by
 * put can be read back by the matching get. The column readers return null for SQL NULL, empty
 * text or unparsable text rather than throwing.
 */
package cz.drabevex.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public final class Wrapper {

  /**
   * Enclosing instance for every Accessor built here; Accessor is an inner (non-static) class, so
   * its anonymous subclasses can only be created from an instance method on a Wrapper object.
   */
  private static final Wrapper INSTANCE = new Wrapper();


  /**
   * Separator that put(String[]) uses to join elements and that getArray uses to split them when
   * no delimiter is given.
   */
  public static final String DEFAULT_ARRAY_DELIMITER = "|";
  /**
   * SQL string quote; encode doubles it inside values, and put wraps quoted literals in it.
   */
  public static final String DELIMITER = "'";
  public static final String ESCAPE = "\\";
  public static final String CR = "\r";
  public static final String LF = "\n";


  /**
   * Reads one column of the current row as a boxed Java value; getAccessorInstance picks a
   * subclass from a type name so callers can read columns without switching on type themselves.
   */
  public class Accessor {

    Accessor() { }

    /**
     * Base behaviour returns null; each subclass returned by getAccessor overrides this with a
     * specific ResultSet getter.
     */
    public Object get(ResultSet rs, int column) throws SQLException {
      return null;
    }

  }


  /**
   * A SimpleDateFormat whose format and parse may be called from several threads at once.
   */
  private static final class SharedDateFormat extends SimpleDateFormat {

    SharedDateFormat(String pattern) {
      super(pattern);
    }

    /**
     * DateFormat.format(Date) and parse(String) delegate to these two overloads, so locking here
     * also guards those convenience calls on the shared instances.
     */
    public synchronized StringBuffer format(Date date, StringBuffer buf, FieldPosition pos) {
      return super.format(date, buf, pos);
    }

    public synchronized Date parse(String text, ParsePosition pos) {
      return super.parse(text, pos);
    }

  }


  /**
   * Shared by the put and get methods, so a literal written with one pattern is parsed back with
   * the same pattern.
   */
  public static final SimpleDateFormat TIMESTAMP = new SharedDateFormat("yyyy-MM-dd HH:mm:ss");
  public static final SimpleDateFormat DATE = new SharedDateFormat("yyyy-MM-dd");
  public static final SimpleDateFormat TIME = new SharedDateFormat("HH:mm:ss");


  public static final DecimalFormat DECIMAL_FMT = new DecimalFormat("#0");
  public static final DecimalFormat FLOATING_FMT = new DecimalFormat("#0.0#");


  static {
    // getDecimalFormatSymbols returns a copy, so the modified symbols must be set back; this fixes
    // the decimal point as '.' whatever the default locale uses.
    DecimalFormatSymbols sym = FLOATING_FMT.getDecimalFormatSymbols();
    sym.setDecimalSeparator('.');
    FLOATING_FMT.setDecimalFormatSymbols(sym);
  }


  /**
   * Matches the type name exactly against a fixed list and returns a new Accessor each call; a
   * null type fails fast, and sqlType only matters for the Date and Calendar cases.
   */
  private Accessor getAccessorInstance(String type, String sqlType) {

    if (type == null) {
      throw new IllegalArgumentException("paramater type shouldn't be null");
    }

    // For the primitive types the JDBC getters return false or 0 on SQL NULL, so these accessors
    // never yield null.
    if (type.equals("boolean")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return new Boolean(rs.getBoolean(column));
        }
      };
    }

    if (type.equals("byte")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return new Byte(rs.getByte(column));
        }
      };
    }

    if (type.equals("short")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return new Short(rs.getShort(column));
        }
      };
    }

    if (type.equals("int")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return new Integer(rs.getInt(column));
        }
      };
    }

    if (type.equals("long")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return new Long(rs.getLong(column));
        }
      };
    }

    if (type.equals("float")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return new Float(rs.getFloat(column));
        }
      };
    }

    if (type.equals("double")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return new Double(rs.getDouble(column));
        }
      };
    }

    if (type.equals("java.math.BigDecimal")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return rs.getBigDecimal(column);
        }
      };
    }

    // ResultSet has no BigInteger getter, so the value is read as text; text that is not a whole
    // number, such as "1.5", makes the BigInteger constructor throw NumberFormatException.
    if (type.equals("java.math.BigInteger")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          String value = rs.getString(column);
          return value == null ? null : new BigInteger(value);
        }
      };
    }

    if (type.equals("java.lang.String")) {
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return rs.getString(column);
        }
      };
    }

    // sqlType "date" or "time" selects the narrower JDBC getter; any other value, including null,
    // reads a full timestamp.
    if (type.equals("java.util.Date")) {
      if (sqlType != null && sqlType.equals("date")) {
        return new Accessor() {
          public Object get(ResultSet rs, int column) throws SQLException {
            return rs.getDate(column);
          }
        };
      }
      if (sqlType != null && sqlType.equals("time")) {
        return new Accessor() {
          public Object get(ResultSet rs, int column) throws SQLException {
            return rs.getTime(column);
          }
        };
      }
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return rs.getTimestamp(column);
        }
      };
    }

    // These accessors parse the column text with the shared formats instead of using the JDBC date
    // getters, so a column whose text does not match the pattern reads as null.
    if (type.equals("Calendar") || type.equals("java.util.Calendar")) {

      if (sqlType != null && sqlType.equals("date")) {
        return new Accessor() {
          public Object get(ResultSet rs, int column) throws SQLException {
            return Wrapper.getCalendarDate(rs, column);
          }
        };
      }
      if (sqlType != null && sqlType.equals("time")) {
        return new Accessor() {
          public Object get(ResultSet rs, int column) throws SQLException {
            return Wrapper.getCalendarTime(rs, column);
          }
        };
      }
      return new Accessor() {
        public Object get(ResultSet rs, int column) throws SQLException {
          return Wrapper.getCalendar(rs, column);
        }
      };
    }

    // Any name not matched above, such as "Integer" without its package, is rejected here.
    throw new IllegalArgumentException("Unsupported Accessor type (" + type + ")");

  }


  /**
   * Both overloads go through the single INSTANCE.
   */
  public static Accessor getAccessor(String type, String sqlType) {
    return INSTANCE.getAccessorInstance(type, sqlType);
  }


  public static Accessor getAccessor(String type) {
    return INSTANCE.getAccessorInstance(type, null);
  }


  /**
   * The value is escaped first and then trimmed, so surrounding spaces are dropped: "  O'Neil "
   * becomes 'O''Neil'. A null string gives an empty quoted literal, not the null keyword.
   */
  public static String put(String val) {
    if (val != null) {
      return DELIMITER + encode(val).trim() + DELIMITER;
    }
    return DELIMITER + DELIMITER;
  }


  public static String put(long val) {
    return Long.toString(val);
  }


  /**
   * Boxed overloads write the unquoted keyword null for a null reference and the number's toString
   * otherwise.
   */
  public static String put(Long val) {
    if (val == null) {
      return "null";
    }
    return val.toString();
  }


  public static String put(short val) {
    return Short.toString(val);
  }


  public static String put(Short val) {
    if (val == null) {
      return "null";
    }
    return val.toString();
  }


  public static String put(int val) {
    return Integer.toString(val);
  }


  public static String put(Integer val) {
    if (val == null) {
      return "null";
    }
    return val.toString();
  }


  public static String put(float val) {
    return Float.toString(val);
  }


  public static String put(Float val) {
    if (val == null) {
      return "null";
    }
    return val.toString();
  }


  public static String put(double val) {
    return Double.toString(val);
  }


  public static String put(Double val) {
    if (val == null) {
      return "null";
    }
    return val.toString();
  }


  /**
   * toPlainString avoids exponent notation, so a value such as 1E+3 is written as 1000.
   */
  public static String put(BigDecimal val) {
    if (val == null) {
      return "null";
    }
    return val.toPlainString();
  }


  public static String put(BigInteger val) {
    if (val == null) {
      return "null";
    }
    return val.toString();
  }


  public static String put(boolean val) {
    return val ? "true" : "false";
  }


  public static String put(Boolean val) {
    if (val == null) {
      return "null";
    }
    return val.booleanValue() ? "true" : "false";
  }


  /**
   * Formats the Calendar's instant with the shared TIMESTAMP pattern in the default time zone and
   * quotes it; a null gives the null keyword.
   */
  public static String put(Calendar val) {
    if (val != null) {
      return DELIMITER + TIMESTAMP.format(val.getTime()) + DELIMITER;
    }
    return "null";
  }


  public static String putDate(Calendar val) {
    if (val != null) {
      return DELIMITER + DATE.format(val.getTime()) + DELIMITER;
    }
    return "null";
  }


  public static String putTime(Calendar val) {
    if (val != null) {
      return DELIMITER + TIME.format(val.getTime()) + DELIMITER;
    }
    return "null";
  }


  public static String put(Date val) {
    if (val != null) {
      return DELIMITER + TIMESTAMP.format(val) + DELIMITER;
    }
    return "null";
  }


  public static String putDate(Date val) {
    if (val != null) {
      return DELIMITER + DATE.format(val) + DELIMITER;
    }
    return "null";
  }


  public static String putTime(Date val) {
    if (val != null) {
      return DELIMITER + TIME.format(val) + DELIMITER;
    }
    return "null";
  }


  /**
   * Needed as its own overload so a java.sql.Date is written with only the date part rather than
   * as a timestamp.
   */
  public static String put(java.sql.Date val) {
    if (val != null) {
      return DELIMITER + DATE.format(val) + DELIMITER;
    }
    return "null";
  }


  public static String put(Time val) {
    if (val != null) {
      return DELIMITER + TIME.format(val) + DELIMITER;
    }
    return "null";
  }


  /**
   * Parses the text with a new formatter built from the caller's pattern, then rewrites it in the
   * DATE pattern; null text or text that does not parse gives the null keyword.
   */
  public static String putDate(String val, String pattern) {
    if (val != null) {
      try {
        return putDate(new SimpleDateFormat(pattern).parse(val));
      }
      catch (ParseException e) {
        return "null";
      }
    }
    return "null";
  }


  public static String putTime(String val, String pattern) {
    if (val != null) {
      try {
        return putTime(new SimpleDateFormat(pattern).parse(val));
      }
      catch (ParseException e) {
        return "null";
      }
    }
    return "null";
  }


  public static String putTimestamp(String val, String pattern) {
    if (val != null) {
      try {
        return put(new SimpleDateFormat(pattern).parse(val));
      }
      catch (ParseException e) {
        return "null";
      }
    }
    return "null";
  }


  /**
   * Quotes the enum's toString without passing it through encode; a null gives an empty quoted
   * literal.
   */
  public static String put(cz.drabevex.util.Enum val) {
    if (val != null) {
      return DELIMITER + val.toString() + DELIMITER;
    }
    return DELIMITER + DELIMITER;
  }


  /**
   * The subclass checks come before the Date check because java.sql.Date and Time extend
   * java.util.Date; in the other order they would be written as full timestamps. Types not listed,
   * including numbers, fall through to plain toString without quoting.
   */
  public static String put(Object val) {
    if (val instanceof String) {
      return put((String)val);
    }
    if (val instanceof Boolean) {
      return put ((Boolean)val);
    }
    if (val instanceof java.sql.Date) {
      return put((java.sql.Date) val);
    }
    if (val instanceof Time) {
      return put((Time) val);
    }
    if (val instanceof Date) {
      return put((Date) val);
    }
    if (val instanceof Calendar) {
      return put((Calendar) val);
    }
    if (val != null) {
      return val.toString();
    }
    return "null";
  }


  /**
   * Doubles each quote and each backslash, so it's becomes it''s and a\b becomes a\\b. A null
   * input returns the four-letter text null.
   */
  public static String encode(String str) {
    if (str != null) {

      StringBuffer buf = new StringBuffer();
      // With returnDelims set, each quote or backslash comes back as its own one-character token,
      // which lets the loop detect it and prepend the extra copy.
      StringTokenizer tokens = new StringTokenizer(str, DELIMITER + ESCAPE, true);
      String elt;

      while (tokens.hasMoreTokens()) {
        elt = tokens.nextToken();
        // quote characters are doubled, escape characters get prefixed with the escape character
        if (elt.equals(DELIMITER)) {
          buf.append(DELIMITER);
        }
        else if (elt.equals(ESCAPE)) {
          buf.append(ESCAPE);
        }
        buf.append(elt);
      }

      return buf.toString();
    }
    return "null";
  }


  public static String put(String[] str) {
    return put(str, DEFAULT_ARRAY_DELIMITER);
  }


  /**
   * Joins the elements with the delimiter and quotes the result as one string, so {"a","b"}
   * becomes 'a|b' and an empty array becomes ''. Elements are not checked for the delimiter, and a
   * null element is appended as the text null.
   */
  public static String put(String[] str, String delimiter) {
    if (str != null) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < str.length; i++) {
        buf.append(str[i]);
        if (i + 1 < str.length) {
          buf.append(delimiter);
        }
      }
      return put(buf.toString());
    }
    return "null";
  }


  /**
   * Splits a column's text back into the array written by put(String[]); SQL NULL gives null
   * rather than an empty array.
   */
  public static String[] getArray(ResultSet rs, String column, String delimiter) throws SQLException {

    // Only the length is checked here; getArray calls length() on the delimiter, so a null
    // delimiter throws NullPointerException.
    if (delimiter.length() > 1) {
      throw new IllegalArgumentException("delimiter must currently be only one character");
    }

    String value = rs.getString(column);
    if (value != null) {
      // StringTokenizer skips empty tokens, so "a||b" yields two elements and an empty string
      // yields a zero-length array.
      StringTokenizer tok = new StringTokenizer(value, delimiter);
      String[] array = new String[tok.countTokens()];
      int i = 0;
      while (tok.hasMoreTokens()) {
        array[i] = tok.nextToken();
        i++;
      }
      return array;
    }
    return null;
  }


  public static String[] getArray(ResultSet rs, int column, String delimiter) throws SQLException {

    if (delimiter.length() > 1) {
      throw new IllegalArgumentException("delimiter must currently be only one character");
    }

    String value = rs.getString(column);
    if (value != null) {
      StringTokenizer tok = new StringTokenizer(value, delimiter);
      String[] array = new String[tok.countTokens()];
      int i = 0;
      while (tok.hasMoreTokens()) {
        array[i] = tok.nextToken();
        i++;
      }
      return array;
    }
    return null;
  }


  public static String[] getArray(ResultSet rs, String column) throws SQLException {
    return getArray(rs, column, DEFAULT_ARRAY_DELIMITER);
  }


  public static String[] getArray(ResultSet rs, int column) throws SQLException {
    return getArray(rs, column, DEFAULT_ARRAY_DELIMITER);
  }


  /**
   * Reads the column as text and parses it with TIMESTAMP; SQL NULL, empty text and unparsable
   * text all give null, and any SQLException from the driver still propagates.
   */
  public static Date getTimestamp(ResultSet rs, String column) throws SQLException {
    String value = rs.getString(column);
    // wasNull must be called right after getString, since it reports on the most recently read
    // column.
    if (!rs.wasNull() && value != null && value.length() != 0) {
      try {
        return TIMESTAMP.parse(value);
      }
      catch (ParseException e) {
        return null;
      }
    }
    else {
      return null;
    }
  }


  public static Date getTimestamp(ResultSet rs, int column) throws SQLException {
    String value = rs.getString(column);
    if (!rs.wasNull() && value != null && value.length() != 0) {
      try {
        return TIMESTAMP.parse(value);
      }
      catch (ParseException e) {
        return null;
      }
    }
    else {
      return null;
    }
  }


  /**
   * Same steps as getTimestamp but with the DATE pattern, so only the date part of the text is
   * read.
   */
  public static Date getDate(ResultSet rs, String column) throws SQLException {
    String value = rs.getString(column);
    if (!rs.wasNull() && value != null && value.length() != 0) {
      try {
        return DATE.parse(value);
      }
      catch (ParseException e) {
        return null;
      }
    }
    else {
      return null;
    }
  }


  public static Date getDate(ResultSet rs, int column) throws SQLException {
    String value = rs.getString(column);
    if (!rs.wasNull() && value != null && value.length() != 0) {
      try {
        return DATE.parse(value);
      }
      catch (ParseException e) {
        return null;
      }
    }
    else {
      return null;
    }
  }


  /**
   * Same steps as getTimestamp but with the TIME pattern.
   */
  public static Date getTime(ResultSet rs, String column) throws SQLException {
    String value = rs.getString(column);
    if (!rs.wasNull() && value != null && value.length() != 0) {
      try {
        return TIME.parse(value);
      }
      catch (ParseException e) {
        return null;
      }
    }
    else {
      return null;
    }
  }


  public static Date getTime(ResultSet rs, int column) throws SQLException {
    String value = rs.getString(column);
    if (!rs.wasNull() && value != null && value.length() != 0) {
      try {
        return TIME.parse(value);
      }
      catch (ParseException e) {
        return null;
      }
    }
    else {
      return null;
    }
  }


  /**
   * Wraps the parsed Date in a Calendar using the default time zone and locale; a null from
   * getDate stays null. The Time and timestamp variants below follow the same steps.
   */
  public static Calendar getCalendarDate(ResultSet rs, String column) throws SQLException {
    Date date = getDate(rs, column);
    if (date != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal;
    }
    else {
      return null;
    }
  }


  public static Calendar getCalendarDate(ResultSet rs, int column) throws SQLException {
    Date date = getDate(rs, column);
    if (date != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal;
    }
    else {
      return null;
    }
  }


  public static Calendar getCalendarTime(ResultSet rs, String column) throws SQLException {
    Date date = getTime(rs, column);
    if (date != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal;
    }
    else {
      return null;
    }
  }


  public static Calendar getCalendarTime(ResultSet rs, int column) throws SQLException {
    Date date = getTime(rs, column);
    if (date != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal;
    }
    else {
      return null;
    }
  }


  public static Calendar getCalendar(ResultSet rs, String column) throws SQLException {
    Date date = getTimestamp(rs, column);
    if (date != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal;
    }
    else {
      return null;
    }
  }


  public static Calendar getCalendar(ResultSet rs, int column) throws SQLException {
    Date date = getTimestamp(rs, column);
    if (date != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal;
    }
    else {
      return null;
    }
  }


  /**
   * Reads the column with the DATE pattern and writes it out again with the caller's pattern,
   * using a new formatter each call; a column that reads as null gives null.
   */
  public static String getDate(ResultSet rs, String column, String pattern) throws SQLException {
    Date date = getDate(rs, column);
    if (date != null) {
      return new SimpleDateFormat(pattern).format(date);
    }
    return null;
  }


  public static String getDate(ResultSet rs, int column, String pattern) throws SQLException {
    Date date = getDate(rs, column);
    if (date != null) {
      return new SimpleDateFormat(pattern).format(date);
    }
    return null;
  }


  /**
   * Same re-formatting as the getDate overloads, but the column is read with the TIME pattern.
   */
  public static String getTime(ResultSet rs, String column, String pattern) throws SQLException {
    Date date = getTime(rs, column);
    if (date != null) {
      return new SimpleDateFormat(pattern).format(date);
    }
    return null;
  }


  public static String getTime(ResultSet rs, int column, String pattern) throws SQLException {
    Date date = getTime(rs, column);
    if (date != null) {
      return new SimpleDateFormat(pattern).format(date);
    }
    return null;
  }


  /**
   * Same re-formatting as the getDate overloads, but the column is read with the TIMESTAMP
   * pattern.
   */
  public static String getTimestamp(ResultSet rs, String column, String pattern) throws SQLException {
    Date date = getTimestamp(rs, column);
    if (date != null) {
      return new SimpleDateFormat(pattern).format(date);
    }
    return null;
  }


  public static String getTimestamp(ResultSet rs, int column, String pattern) throws SQLException {
    Date date = getTimestamp(rs, column);
    if (date != null) {
      return new SimpleDateFormat(pattern).format(date);
    }
    return null;
  }

}
