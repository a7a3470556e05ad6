/*
 * Test helpers for the other tests. connect opens a named in-memory H2 database in Oracle mode,
 * runs the dictionary stub script on connect, and executes the given setup statements in order.
 * output runs a job while System.out is redirected into a buffer.
 */
package dbutils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test helpers: an in-memory H2 database in Oracle mode with the stubs/ dictionary, and System.out capture.
 */
class TestDb {
  static String url(String name) {
    return "jdbc:h2:mem:" + name + ";MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/oracle-dictionary.sql'";
  }

  static Connection connect(String name, String[] sql) throws SQLException {
    // Every test uses the same user, which is why the tests look up metadata under SCOTT.
    Connection con = DriverManager.getConnection(url(name), "scott", "tiger");
    Statement st = con.createStatement();
    for (int i = 0; i < sql.length; i++) {
      st.execute(sql[i]);
    }
    st.close();
    return con;
  }

  interface Job {
    void run() throws Exception;
  }

  static String output(Job job) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush sends every println straight into the buffer.
    System.setOut(new PrintStream(buf, true));
    try {
      job.run();
    } finally {
      // Restored in finally, so a failing job cannot leave System.out redirected for later tests.
      System.setOut(old);
    }
    return buf.toString();
  }
}
