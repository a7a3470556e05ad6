/*
 * Runs InsertStatementFixer over a script file, connecting through a properties file that names
 * the same in-memory database. The expected text shows three rules: a comment header whenever the
 * table name's spelling changes, token spacing normalised, and NULL replaced by EMPTY_CLOB() only
 * in the clob column of nc_doc. The other table keeps its NULL, and a statement without a column
 * list is left as written.
 */
package dbutils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InsertStatementFixerTest {
  @TempDir Path dir;

  @Test
  void nullBecomesEmptyClobOnlyInClobColumnsOfNcTables() throws Exception {
    // This connection stays open until the fixer is done, which keeps the in-memory database alive
    // for the fixer's own connection.
    Connection con = TestDb.connect("isf", new String[] {
        "create table nc_doc (id number(4), title varchar2(20), body clob)",
        "create table other (id number(4), body clob)"});
    Path props = dir.resolve("test.properties");
    // Backslashes are doubled because Properties.load reads them as escapes; without this the URL
    // would not survive unchanged.
    Files.writeString(props, "dburl=" + TestDb.url("isf").replace("\\", "\\\\") + "\nuser=scott\npwd=tiger\n");
    Path script = dir.resolve("in.sql");
    // The script mixes cases and breaks a statement across lines, and includes a statement with no
    // column list, a decimal number and a timestamp literal.
    Files.writeString(script, "INSERT INTO nc_doc (ID, TITLE, BODY) VALUES (1, NULL, NULL);\n"
        + "INSERT INTO nc_doc (id, title, body)\nVALUES (4, 'O''Brien', NULL);\n"
        + "INSERT INTO nc_doc VALUES (5, 'x', 'y');\n"
        + "INSERT INTO NC_DOC (ID, TITLE, BODY) VALUES (2.5, 'x', TIMESTAMP '2001-01-01 00:00:00');\n"
        + "INSERT INTO other (ID, BODY) VALUES (3, NULL);\n");
    InsertStatementFixer isf = new InsertStatementFixer(script.toString(), props.toString());
    String out = TestDb.output(() -> {
      // Clob column information is loaded before parsing, since parse's output depends on it.
      isf.getCLOBColumnInfos();
      isf.parse();
    });
    isf.shutdown();
    con.close();

    assertEquals("-- nc_doc\n-- \n"
        + "INSERT INTO nc_doc (ID,TITLE,BODY) VALUES(1,NULL,EMPTY_CLOB());\n"
        + "INSERT INTO nc_doc (id,title,body) VALUES(4,'O''Brien',EMPTY_CLOB());\n"
        + "INSERT INTO nc_doc VALUES(5,'x','y');\n"
        + "-- NC_DOC\n-- \n"
        + "INSERT INTO NC_DOC (ID,TITLE,BODY) VALUES(2.5,'x',TIMESTAMP '2001-01-01 00:00:00');\n"
        + "-- other\n-- \n"
        + "INSERT INTO other (ID,BODY) VALUES(3,NULL);\n", out.replace("\r", ""));
  }
}
