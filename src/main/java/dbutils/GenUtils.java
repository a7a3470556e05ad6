package dbutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * File helpers shared by the programs of this package.
 */
public class GenUtils {

  /**
   * Reads the named properties file; a missing file throws.
   */
  public static Properties loadProperties(String filename) throws IOException {
    Properties props = new Properties();
    InputStream in = new FileInputStream(filename);
    try {
      props.load(in);
    } finally {
      // Closed even when load throws, so a malformed file does not leave the stream open.
      in.close();
    }
    return props;
  }

  /**
   * Returns the given name with the first number appended that no existing file has, e.g. a.sql.1.
   */
  public static String getUniqueFile(String filename) {
    int count = 1;
    // Takes the first free number, so with a.sql.1 and a.sql.2 present the result is a.sql.3; with
    // only a.sql.2 present it is a.sql.1.
    while (new File(filename + "." + count).exists()) {
      count++;
    }
    return filename + "." + count;
  }
}
