package dbutils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads every table of a schema as a DBTable.
 */
public class SchemaExtractor {
  private Connection con;
  /**
   * Never cleared, so calling loadDBTables twice lists each table twice.
   */
  private List tables = new LinkedList();

  public SchemaExtractor(Connection con) {
    this.con = con;
  }

  public void loadDBTables(String schema) throws SQLException {
    ResultSet rs = con.getMetaData().getTables(null, schema, "%", new String[] {"TABLE"});
    while(rs.next()) {
      // Column 3 of getTables is TABLE_NAME.
      tables.add(new DBTable(con, rs.getString(3), schema));
    }
    rs.close();
  }

  /**
   * The iterator's remove drops the table from this extractor.
   */
  public Iterator getTables() {
    return tables.iterator();
  }
}
