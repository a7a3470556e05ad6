/*
 * Reads a SQL file of INSERT statements and prints each one again to standard output, replacing a
 * NULL value in a CLOB column with EMPTY_CLOB(). The required order is: the constructor opens the
 * `Tokenizer` and connects with settings from a properties file; `getCLOBColumnInfos` fills
 * `tableClobMap` from schema metadata; `parse` walks the tokens; `shutdown` closes both resources.
 * `parse` hands each INSERT to `parseInsertStatement`, which uses `parseColumnList` and
 * `parseValuesList` and then rebuilds the statement. A "-- name" header is printed whenever the
 * table name changes.
 */
package dbutils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InsertStatementFixer {
  Tokenizer tokenizer;
  /**
   * Maps a lower-cased table name to a map whose keys are its lower-cased CLOB column names.
   */
  Map tableClobMap = new HashMap();
  /**
   * Read from the properties keys user, pwd and dburl. `usr` upper-cased also serves as the schema
   * name in `getCLOBColumnInfos`.
   */
  String usr, pwd, dbURL;
  Connection con;
  /**
   * Table whose header was last printed; compared case-sensitively.
   */
  String currentTablename;

  public InsertStatementFixer(String filename, String propertiesFile) throws Exception {
    tokenizer = new Tokenizer(filename);

    Properties props = GenUtils.loadProperties(propertiesFile);
    usr = props.getProperty("user");
    pwd = props.getProperty("pwd");
    dbURL = props.getProperty("dburl");
    con = connect(dbURL, usr, pwd);
    System.out.println("connected to " + dbURL);
  }

  /**
   * Loads the Oracle JDBC driver by class name before asking `DriverManager` for a connection.
   */
  protected Connection connect(String dbURL, String usr, String pwd) throws Exception {
    Class.forName("oracle.jdbc.driver.OracleDriver");
    return DriverManager.getConnection(dbURL, usr, pwd);
  }

  public void shutdown() {
    if (tokenizer != null) {
      tokenizer.shutdown();
    }
    if (con != null) {
      try {
        con.close();
      } catch (Exception x) {
      }
    }
  }

  public void parse() throws Exception {
    int tc = -1;
    // Tokens other than INSERT are passed over, including -1 for line ends and unrecognised
    // characters.
    while ((tc = tokenizer.getNextToken()) != Tokenizer.EOF) {
      if (tc == Tokenizer.INSERT) {
        parseInsertStatement(tc);
      }
    }
  }


  /**
   * Expects the form INSERT INTO name [(columns)] VALUES (values); with one token consumed at each
   * step, without checking its kind, and line ends skipped before VALUES.
   */
  public void parseInsertStatement(int tc) throws IOException {
    // advance to INSERT
    while (tc != Tokenizer.INSERT) {
      // When called from `parse`, `tc` is already INSERT, so this loop does not run.
      tc = tokenizer.getNextToken();
    }

    // skip INSERT
    tc = tokenizer.getNextToken();
    // skip INTO
    tc = tokenizer.getNextToken();

    // take tablename
    String tableName = tokenizer.getStringValue();
    // lookup tablename
    Map colMap = (Map) tableClobMap.get(tableName.toLowerCase());

    // Prints the header only when the table name differs from the previous statement's.
    if (currentTablename == null || !currentTablename.equals(tableName)) {
      System.out.println("-- " + tableName);
      System.out.println("-- ");
      currentTablename = tableName;
    }

    // Either "(" opening a column list, or VALUES, possibly after line ends.
    tc = tokenizer.getNextToken();

    String[] columnList = null;
    Object[] values = null;
    if (tc == Tokenizer.LEFT_PAR) {
      // Consumes tokens through the closing ")".
      columnList = parseColumnList();
      // skip VALUES
      tc = tokenizer.getNextToken();
    }
    // skip line ends before VALUES
    while (tc == -1) {
      // -1 covers line ends and any character `Tokenizer` does not map.
      tc = tokenizer.getNextToken();
    }
    if (tc == Tokenizer.VALUES) {
      // skip (
      tc = tokenizer.getNextToken();
      // Consumes tokens through the closing ")" of the value list.
      values = parseValuesList();
    }

    // should be ;
    tc = tokenizer.getNextToken();

    StringBuffer buf = new StringBuffer(256);
    buf.append("INSERT INTO ").append(tableName);
    if (columnList != null) {
      buf.append(" (");
      for (int i = 0; i < columnList.length; i++) {
        buf.append(columnList[i]);
        if ((i + 1) < columnList.length) {
          buf.append(',');
        }
      }
      buf.append(")");
    }
    buf.append(" VALUES(");
    // Values pair with `columnList` by position.
    for (int i = 0; i < values.length; i++) {
      // Without a column list the CLOB columns are not known, so the values are printed as read.
      if (colMap != null && columnList != null && colMap.get(columnList[i].toLowerCase()) != null) {
        // Only an unquoted NULL word matches; a quoted 'NULL' keeps its quotes and is printed as
        // is. For example, with CLOB column body, "INSERT INTO nc_doc (id,body) VALUES (1,NULL);"
        // prints VALUES(1,EMPTY_CLOB()).
        if (values[i].toString().equalsIgnoreCase("NULL")) {
          buf.append("EMPTY_CLOB()");
        } else {
          buf.append(values[i]);
        }
      } else {
        buf.append(values[i]);
      }
      if ((i + 1) < values.length) {
        buf.append(',');
      }
    }
    buf.append(");");
    System.out.println(buf.toString());

  }

  /**
   * Exact, case-sensitive match; -1 when `val` is absent.
   */
  protected int indexOf(String val, String[] list) {
    for (int i = 0; i < list.length; i++) {
      if (list[i].equals(val)) {
        return i;
      }
    }
    return -1;
  }

  protected String[] parseColumnList() throws IOException {
    int tc = -1;
    List colNames = new LinkedList();
    // Keeps only WORD tokens, so commas are dropped. A line end (-1) also stops the list, so the
    // column list must fit on one line.
    while ((tc = tokenizer.getNextToken()) != -1 && tc != Tokenizer.RIGHT_PAR) {
      if (tc == Tokenizer.WORD) {
        colNames.add(tokenizer.getStringValue());
      }
    }
    String[] columnList = new String[colNames.size()];
    colNames.toArray(columnList);
    return columnList;
  }

  protected Object[] parseValuesList() throws IOException {
    int tc = -1;
    int prev = -1;
    List values = new LinkedList();
    // Stops at ")" or -1, so a value list must fit on one line. Commas are not stored, but they do
    // update `prev`.
    while ((tc = tokenizer.getNextToken()) != -1 && tc != Tokenizer.RIGHT_PAR) {
      if (tc == Tokenizer.WORD) {
        values.add(tokenizer.getStringValue());
      } else if (tc == Tokenizer.STRING && prev == Tokenizer.STRING) {
        // A doubled quote ends one string token and starts the next, so the two are joined again.
        String last = (String) values.remove(values.size() - 1);
        // For 'It''s', the first token "It" was stored as "'It'". Dropping its closing quote and
        // adding "''", "s" and "'" gives "'It''s'".
        values.add(new StringBuffer().append(last.substring(0, last.length() - 1)).append("''")
            .append(tokenizer.getStringValue()).append("'").toString());
      } else if (tc == Tokenizer.STRING) {
        values.add(new StringBuffer().append("'").append(tokenizer.getStringValue()).append("'").toString());
      } else if (tc == Tokenizer.TIMESTAMP) {
        // The quoted text after the TIMESTAMP keyword is read and kept as a TIMESTAMP literal.
        tc = tokenizer.getNextToken();
        values.add(new StringBuffer().append("TIMESTAMP '").append(tokenizer.getStringValue()).append("'").toString());
      } else if (tc == Tokenizer.NUMBER) {
        // `getNumber` yields an Integer for whole values, so 5.0 prints as 5.
        values.add(tokenizer.getNumber());
      }
      prev = tc;
    }
    return values.toArray();
  }

  public void getCLOBColumnInfos()
      throws Exception {

    SchemaExtractor se = new SchemaExtractor(con);
    // Keeps only tables whose lower-cased name starts with "nc_".
    se.loadDBTables(usr.toUpperCase());
    Iterator iter = se.getTables();
    while (iter.hasNext()) {
      DBTable table = (DBTable) iter.next();
      if (!table.getName().toLowerCase().startsWith("nc_")) {
        iter.remove();
      }
    }
    iter = se.getTables();
    while(iter.hasNext()) {
      DBTable table = (DBTable) iter.next();
      Iterator it = table.getColumns().iterator();
      while(it.hasNext()) {
        DBTable.DBColumn column = (DBTable.DBColumn) it.next();
        // Type names are compared case-insensitively. Inner map keys are lower-cased column names,
        // and the values keep the original case.
        if (column.getType().equalsIgnoreCase("clob")) {
          Map colMap = (Map) tableClobMap.get(table.getName().toLowerCase());
          if (colMap == null) {
            colMap = new HashMap(3);
            tableClobMap.put(table.getName().toLowerCase(), colMap);
          }
          colMap.put(column.getName().toLowerCase(), column.getName());
        }
      }
    }
  }

  public static void main(String[] args) {
    InsertStatementFixer isf = null;
    // The first argument names the SQL file; the properties file name is fixed.
    String filename = args.length > 0 ? args[0] : "c:/cygwin/home/user1/bin/mbirn_db.sql";
    try {
      isf = new InsertStatementFixer(filename, "dbutils.properties");
      isf.getCLOBColumnInfos();
      isf.parse();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (isf != null) {
        isf.shutdown();
      }
    }
  }
}
