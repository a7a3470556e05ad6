/*
 * Reads one table's column and primary-key metadata through JDBC `DatabaseMetaData` when
 * constructed, then renders it as CREATE TABLE and ALTER TABLE text and can dump the table's rows
 * as INSERT statements. Columns sit in a shared list in the order the driver returned them until
 * `sortColumns` reorders that same list once by ordinal position. Primary-key positions are
 * recomputed from the list on every call, so they follow whatever order the list has at that
 * moment. `extractTableInfo` must run after the list exists, because `getPrimaryKeys` marks
 * entries already in it.
 */
package dbutils;

import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DBTable {
  private String name;
  private List columns;
  /**
   * Becomes true after the first `sortColumns` and is never reset, so later sorts are skipped.
   */
  private boolean sorted = false;
  /**
   * Shared by every instance; writes day, abbreviated month and two-digit year, so the time of day
   * in a timestamp is dropped.
   */
  private static final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy");

  public DBTable(Connection con, String tableName, String schema) throws SQLException {
    // Created before `extractTableInfo`, which fills it.
    columns = new LinkedList();
    extractTableInfo(con, tableName, schema);
    this.name = tableName;
  }

  public String getName() {
    return name;
  }

  /**
   * One row of `getColumns` metadata; the fields are package-visible, so `DBTable` reads and sets
   * them directly.
   */
  public static class DBColumn {
    String name;
    String type;
    int width;
    int fracDigit;
    boolean notNullable;
    /**
     * ORDINAL_POSITION from the metadata; the sort key used by `ColumnComparator`.
     */
    int order;
    boolean primaryKey=false;
    /**
     * KEY_SEQ of the column within the key; nothing in `DBTable` orders by it.
     */
    int primaryKeyOrder;

    public DBColumn(String name, String type, int width,
        int fracDigit, int order, boolean notNullable) {
      this.name = name;
      this.type = type;
      this.width = width;
      this.fracDigit = fracDigit;
      this.order = order;
      this.notNullable = notNullable;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    public int getWidth() {
      return width;
    }

    public int getFracDigit() {
      return fracDigit;
    }

    public boolean getNotNullable() {
      return notNullable;
    }

    public int getOrder() {
      return order;
    }

    public void setPrimaryKey(boolean value) {
      primaryKey = value;
    }

    public void setPrimaryKeyOrder(int value) {
      this.primaryKeyOrder= value;
    }

    public String toString() {
      StringBuffer buf = new StringBuffer(128);
      buf.append("[name=").append(name).append(",type=").append(type);
      buf.append(",width=").append(width);
      buf.append(",frac-dig=").append(fracDigit);
      buf.append(",order=").append(order);
      buf.append(",notNullable=").append(notNullable).append("]");
      return buf.toString();
    }

    public String toDDL() {
      StringBuffer buf = new StringBuffer(128);
      buf.append(name).append("   ").append(type);
      // A DATE column, or one with no positive width, gets no size suffix. For example, PRICE
      // NUMBER width 10, fracDigit 2, not nullable gives "PRICE   NUMBER(10,2)  NOT NULL".
      if (width <= 0 || type.equals("DATE")) {
        buf.append("  ");
      } else {
        buf.append("(").append(width);
        if (fracDigit > 0) {
          buf.append(",").append(fracDigit);
        }
        buf.append(")  ");
      }
      if (notNullable) {
        buf.append("NOT NULL");
      }
      return buf.toString();
    }
  }

  public void extractTableInfo(Connection con, String tableName, String schema)
      throws SQLException {
    DatabaseMetaData md = con.getMetaData();
    // Per JDBC, the empty catalog matches objects without a catalog, and "%" matches every column
    // name. The result columns read below are COLUMN_NAME (4), TYPE_NAME (6), COLUMN_SIZE (7),
    // DECIMAL_DIGITS (9), ORDINAL_POSITION (17) and IS_NULLABLE (18).
    ResultSet rs = md.getColumns("", schema, tableName, "%");
    while(rs.next()) {
      // Only "NO" sets NOT NULL, so "YES" and the empty, unknown value both count as nullable.
      String nullYN = rs.getString(18);
      DBColumn col = new DBColumn(rs.getString(4), rs.getString(6), rs.getInt(7),
          rs.getInt(9), rs.getInt(17), nullYN.equals("NO"));
      columns.add(col);
    }
    rs.close();
    // Runs after the whole column list is loaded, because it marks existing entries by name.
    getPrimaryKeys(con, tableName, schema);
  }

  public String[] getColumnNames() {
    String[] colNames = new String[columns.size()];
    Iterator it = columns.iterator();
    int count = 0;
    while(it.hasNext()) {
      DBColumn col = (DBColumn) it.next();
      colNames[count++] = col.name;
    }
    return colNames;
  }

  // column 4 is COLUMN_NAME, column 5 is KEY_SEQ
  private void getPrimaryKeys(Connection con, String tableName, String schema)
      throws SQLException {
    DatabaseMetaData md = con.getMetaData();
    ResultSet rs = md.getPrimaryKeys("", schema, tableName);
    while(rs.next()) {
      String pkName = rs.getString(4);
      Iterator it = this.columns.iterator();
      while(it.hasNext()) {
        DBColumn col = (DBColumn) it.next();
        // The match is exact and case-sensitive; a key column missing from the list is ignored,
        // and the loop stops at the first match.
        if (col.name.equals(pkName)) {
          col.primaryKey = true;
          col.primaryKeyOrder = rs.getInt(5);
          break;
        }
      }
    }
    rs.close();
  }

  public String getPrimaryKeyDDL() {
    StringBuffer buf = new StringBuffer(128);
    buf.append("ALTER TABLE ").append(name).append(" ADD (PRIMARY KEY (");
    int[] idxs = getPrimaryKeyIndices();
    // With no key column the partly built text is discarded and null is returned. Columns appear
    // in list position, not KEY_SEQ; keys A and B on table T give "ALTER TABLE T ADD (PRIMARY KEY
    // (A,B) );".
    if (idxs == null) {
      return null;
    }
    for(int i = 0; i < idxs.length; i++) {
      DBColumn col = (DBColumn) this.columns.get(idxs[i]);
      buf.append(col.name);
      if (i < idxs.length -1) {
        buf.append(",");
      }
    }
    buf.append(") );\n");

    return buf.toString();
  }

  /**
   * Returns null rather than an empty list when the table has no key.
   */
  public List getPrimaryKeyColumns() {
    int[] idxs = getPrimaryKeyIndices();
    if (idxs == null) {
      return null;
    }
    List pkCols = new LinkedList();
    for(int i = 0; i < idxs.length; i++) {
      DBColumn col = (DBColumn) this.columns.get(idxs[i]);
      pkCols.add(col);
    }
    return pkCols;
  }

  /**
   * Returns list positions of key columns in current list order, or null when there are none, so
   * callers test for null instead of length zero.
   */
  private int[] getPrimaryKeyIndices() {
    List idxs = new ArrayList(10);
    Iterator it = this.columns.iterator();
    int colIdx = 0;
    while(it.hasNext()) {
      DBColumn col = (DBColumn) it.next();
      if (col.primaryKey) {
        idxs.add(new Integer(colIdx));
      }
      colIdx++;
    }
    if (idxs.isEmpty()) {
      return null;
    }
    int[] is = new int[idxs.size()];
    it = idxs.iterator();
    int i = 0;
    while(it.hasNext()) {
      is[i++] = ((Integer)it.next()).intValue();
    }

    return is;
  }

  /**
   * Returns the internal list itself, so changes made by a caller, and the reordering done by
   * `sortColumns`, are shared.
   */
  public List getColumns() {
    return columns;
  }

  /**
   * extracts the data from the database table into the supplied writer as SQL insert statements.
   */
  public void extractData(Connection con, int noRows, Writer w) {
    // A `noRows` of zero or less writes every row. `count` rises before the test, so `noRows` 3
    // writes rows 1 to 3 and stops on the fourth. Any error is printed and swallowed, leaving rows
    // already written in the writer.
    Statement st = null;
    ResultSet rs = null;
    try {
      st = con.createStatement();
      rs = st.executeQuery("SELECT * from " + name);
      int count = 0;
      while(rs.next()) {
        count++;
        if (noRows > 0 && count > noRows) {
          break;
        }
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        StringBuffer buf = new StringBuffer(256);
        buf.append("INSERT INTO ").append(name).append(" VALUES(");
        for(int i = 0; i < colCount; i++) {
          Object o = rs.getObject(i+1);
          if (o == null) {
            buf.append("NULL");
          } else if (o instanceof String) {
            // Strings have embedded single quotes doubled so the literal stays well formed.
            buf.append("'").append(escapeQuotes(o.toString())).append("'");
          } else if (o instanceof Timestamp) {
              Timestamp ts = (Timestamp) o;
              buf.append('\'').append(df.format(new Date(ts.getTime()))).append('\'');
          } else {
            // Every other non-null value, numbers included, is written as its `toString` inside
            // quotes.
            buf.append('\'').append(o.toString()).append('\'');
          }
          if (i < colCount -1) {
            buf.append(",");
          }
        }
        buf.append(");\n");
        w.write(buf.toString());
        // Flushed per row, so everything written before a failure reaches the writer.
        w.flush();
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch(Exception x) {
        }
      }
      if (st != null) {
        try {
          st.close();
        } catch(Exception x) {
        }
      }
    }
  }

  /**
   * Returns 0 both for an empty result and after an error, which is printed and swallowed.
   */
  public int getNoRows(Connection con) {
    Statement st = null;
    ResultSet rs = null;
    int rowCount = 0;
    try {
      st = con.createStatement();
      rs = st.executeQuery("SELECT COUNT(*) from " + name);
      if (rs.next()) {
        rowCount = rs.getInt(1);
      } 
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch(Exception x) {
        }
      }
      if (st != null) {
        try {
          st.close();
        } catch(Exception x) {
        }
      }
    }
    return rowCount;
  }

  /**
   * Doubles each single quote: O'Neil becomes O''Neil. `s` must not be null.
   */
  public static String escapeQuotes(String s) {
    StringBuffer buf = new StringBuffer(s.length() + 1);
    char[] c = s.toCharArray();
    for(int i = 0; i < c.length; i++) {
      if (c[i] == '\'') {
        buf.append("''");
      } else {
        buf.append(c[i]);
      }
    }
    return buf.toString();
  }

  /**
   * Prints columns in current list order, which is sorted only if `prepare` or `showDDL` ran
   * first.
   */
  public void show() {
    StringBuffer buf = new StringBuffer(512);
    buf.append("TABLE=").append(name).append("\n\t");
    Iterator it = this.columns.iterator();
    while(it.hasNext()) {
      DBColumn col = (DBColumn) it.next();
      buf.append(col.toDDL());
      buf.append("\n\t");
    }
    buf.append("\n");
    System.out.println(buf.toString());
  }

  public void prepare() {
    sortColumns();
  }

  public void showDDL() {
    StringBuffer buf = new StringBuffer(512);
    buf.append("CREATE TABLE ").append(name).append(" (\n\t");
    // Sorts the shared list in place, so the order persists for later calls.
    sortColumns();
    Iterator it = this.columns.iterator();
    while(it.hasNext()) {
      DBColumn col = (DBColumn) it.next();
      buf.append(col.toDDL());
      if (it.hasNext()) {
        buf.append(",\n\t");
      }
    }
    buf.append(");\n");
    System.out.println(buf.toString());
  }

  private class ColumnComparator implements java.util.Comparator {
    public int compare(Object o1, Object o2) {
      // Ascending by ordinal position.
      return ((DBColumn)o1).order - ((DBColumn) o2).order;
    }
  }

  private void sortColumns() {
    if (sorted) {
      return;
    }
    // Copies to an array, sorts, and refills the same list object so holders of `getColumns` see
    // the new order. `Arrays.sort` on objects is stable, so equal ordinals keep their relative
    // order.
    Object[] colArr = new Object[this.columns.size()];
    Iterator it = this.columns.iterator();
    int i = 0;
    while(it.hasNext()) {
      colArr[i++] = it.next();
    }
    Arrays.sort(colArr, new ColumnComparator());
    columns.clear();
    for(i = 0; i < colArr.length; i++) {
      columns.add(colArr[i]);
    }
    sorted = true;
  }
}
