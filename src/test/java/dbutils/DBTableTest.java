/*
 * Checks DBTable on a table whose columns are declared in the order b, a, d, c with primary key
 * (c, a). It covers the CREATE TABLE text printed to System.out, the primary key DDL (null for a
 * table without a key), and INSERT extraction limited by a row count.
 */
package dbutils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.sql.Connection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBTableTest {
  Connection con;

  @BeforeEach
  void setUp() throws Exception {
    con = TestDb.connect("dbt", new String[] {
        "create table item (b varchar2(10), a number(10,2) not null, d date, c number(4) not null,"
            + " primary key (c, a))",
        "create table nokey (x number(4))",
        "insert into item values ('it''s', 1.5, timestamp '1980-12-17 10:30:00', 1)",
        "insert into item values (null, 2, null, 2)",
        "insert into item values ('z', 3, null, 3)"});
  }

  @AfterEach
  void tearDown() throws Exception {
    con.close();
  }

  @Test
  void ddl() throws Exception {
    DBTable table = new DBTable(con, "ITEM", "SCOTT");
    // showDDL prints rather than returns, so its output is captured.
    String out = TestDb.output(() -> table.showDDL());

    assertEquals("CREATE TABLE ITEM (\n\tB   VARCHAR(10)  ,\n\tA   DECIMAL(10,2)  NOT NULL,\n"
        + "\tD   TIMESTAMP(19)  ,\n\tC   DECIMAL(4)  NOT NULL);\n\n", out.replace("\r", ""));
    // The key columns come out as A,C even though they were declared as (c, a).
    assertEquals("ALTER TABLE ITEM ADD (PRIMARY KEY (A,C) );\n", table.getPrimaryKeyDDL());
    assertNull(new DBTable(con, "NOKEY", "SCOTT").getPrimaryKeyDDL());
  }

  @Test
  void data() throws Exception {
    DBTable table = new DBTable(con, "ITEM", "SCOTT");
    StringWriter w = new StringWriter();
    // A limit of 2 yields only the first two rows. Each value is quoted, doubled quotes are kept,
    // nulls print as NULL, and the timestamp prints as 17-Dec-80.
    table.extractData(con, 2, w);

    assertEquals("INSERT INTO ITEM VALUES('it''s','1.5','17-Dec-80','1');\n"
        + "INSERT INTO ITEM VALUES(NULL,'2',NULL,'2');\n", w.toString());
    // The count covers all three rows, regardless of the earlier limit.
    assertEquals(3, table.getNoRows(con));
  }
}
