/*
 * Tests ColumnTypeChanger against a fresh in-memory database that holds dept, emp and dept_link,
 * linked by foreign keys. Each test first points user.home at a temporary directory, because the
 * foreign key script is expected to appear there as empfk.sql. The tests cover four cases: a
 * widened column keeps rows and foreign keys, the keys that other tables hold on the changed table
 * come back, an unknown column leaves everything alone, and a type that alters values fails while
 * the copy stays in t_backup.
 */
package dbutils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnTypeChangerTest {
  @TempDir Path home;
  Connection con;
  /**
   * Read when the instance is built, before setUp replaces it, so tearDown can put the real home
   * directory back.
   */
  String oldHome = System.getProperty("user.home");

  @BeforeEach
  void setUp() throws Exception {
    System.setProperty("user.home", home.toString());
    // Row 2 of emp holds nulls so the row comparison also covers null copying, and dept_link gives
    // dept two incoming keys with different delete rules.
    con = TestDb.connect("ctc", new String[] {
        "create table dept (deptno number(2) primary key, dname varchar2(14))",
        "insert into dept values (10, 'SALES')",
        "create table emp (empno number(4) primary key, ename varchar2(10), sal number(7,2),"
            + " deptno number(2), constraint fk_dept foreign key (deptno) references dept(deptno))",
        "create table dept_link (a number(2), b number(2), constraint fk_a foreign key (a) references dept(deptno),"
            + " constraint fk_b foreign key (b) references dept(deptno) on delete cascade)",
        "insert into dept_link values (10, 10)",
        "insert into emp values (1, 'SMITH', 800.55, 10)",
        "insert into emp values (2, null, null, 10)"});
  }

  @AfterEach
  void tearDown() throws Exception {
    System.setProperty("user.home", oldHome);
    con.close();
  }

  /**
   * Holds a single change under the table1 prefix, which is enough for one column.
   */
  Properties entry(String table, String column, String type) {
    Properties props = new Properties();
    props.setProperty("table1.name", table);
    props.setProperty("table1.column", column);
    props.setProperty("table1.columntype", type);
    return props;
  }

  List rows() throws SQLException {
    return new ColumnTypeChanger().getAllRows(con, "emp");
  }

  /**
   * Reads the first matching column only, so the column must exist; the names are upper case
   * because unquoted identifiers are stored that way.
   */
  int size(String column) throws SQLException {
    ResultSet rs = con.getMetaData().getColumns(null, "SCOTT", "EMP", column);
    rs.next();
    return rs.getInt("COLUMN_SIZE");
  }

  boolean hasForeignKey() throws SQLException {
    return con.getMetaData().getImportedKeys(null, "SCOTT", "EMP").next();
  }

  boolean exists(String table) throws SQLException {
    return con.getMetaData().getTables(null, "SCOTT", table, null).next();
  }

  @Test
  void changesTypeKeepsRowsAndSavesForeignKeys() throws Exception {
    // The rows are flattened to text so that values before and after the change can be compared
    // with a single string assertion.
    String before = Arrays.deepToString(rows().toArray());
    new ColumnTypeChanger().changeColumnTypes(con, "scott", entry("emp", "ename", "varchar2(40)"));

    assertEquals(40, size("ENAME"));
    assertEquals(before, Arrays.deepToString(rows().toArray()));
    assertFalse(exists("T_BACKUP"));
    assertTrue(hasForeignKey());
    // Only the first and third lines of the script are checked: first the statement that re-adds
    // the key, then the one that drops it.
    List lines = Files.readAllLines(home.resolve("empfk.sql"));
    assertEquals("alter table EMP add constraint FK_DEPT foreign key (DEPTNO) references DEPT(DEPTNO)", lines.get(0));
    assertEquals("alter table EMP drop constraint FK_DEPT", lines.get(2));
  }

  @Test
  void foreignKeysToTheTableComeBackEachWithItsDeleteRule() throws Exception {
    // Here dept is the referenced table, so its three incoming keys (FK_A, FK_B, FK_DEPT) must be
    // rebuilt with the delete rules they had.
    new ColumnTypeChanger().changeColumnTypes(con, "scott", entry("dept", "dname", "varchar2(30)"));

    ResultSet rs = con.getMetaData().getExportedKeys(null, "SCOTT", "DEPT");
    // A TreeSet sorts the entries, so the expected string does not depend on metadata order.
    Set keys = new TreeSet();
    while (rs.next()) {
      keys.add(rs.getString("FK_NAME") + " " + rs.getString("FKCOLUMN_NAME") + " " + rs.getShort("DELETE_RULE"));
    }
    assertEquals("[FK_A A " + DatabaseMetaData.importedKeyRestrict + ", FK_B B " + DatabaseMetaData.importedKeyCascade
        + ", FK_DEPT DEPTNO " + DatabaseMetaData.importedKeyRestrict + "]", keys.toString());
  }

  @Test
  void unknownColumnChangesNothing() throws Exception {
    new ColumnTypeChanger().changeColumnTypes(con, "scott", entry("emp", "nope", "varchar2(40)"));

    assertTrue(hasForeignKey());
    assertEquals(2, rows().size());
    // No script file is expected, which shows nothing was dropped.
    assertFalse(new File(home.toFile(), "empfk.sql").exists());
  }

  @Test
  void changedValuesFailAndStayInBackup() throws Exception {
    // Scale 1 would turn 800.55 into a different value, so the row comparison must fail, and both
    // emp rows remain readable in t_backup.
    SQLException x = assertThrows(SQLException.class, () ->
        new ColumnTypeChanger().changeColumnTypes(con, "scott", entry("emp", "sal", "number(7,1)")));
    assertTrue(x.getMessage().startsWith("Table data differ"));

    assertEquals(2, new ColumnTypeChanger().getAllRows(con, "t_backup").size());
  }
}
