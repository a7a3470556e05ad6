/*
 * Feeds the tokenizer a small file and checks the sequence of token codes. Keywords match in any
 * case, t_1 is a word, and string and number tokens report their values, ending in EOF. A second
 * test checks the text that main prints for a file named on its command line.
 */
package dbutils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenizerTest {
  @TempDir Path dir;

  @Test
  void tokens() throws Exception {
    Path file = dir.resolve("t.sql");
    Files.writeString(file, "Insert INTO values TimeStamp t_1 ('it', 42, 3.5);");
    Tokenizer tok = new Tokenizer(file.toString());
    int[] codes = {Tokenizer.INSERT, Tokenizer.INTO, Tokenizer.VALUES, Tokenizer.TIMESTAMP,
        Tokenizer.WORD, Tokenizer.LEFT_PAR, Tokenizer.STRING, Tokenizer.COMMA,
        Tokenizer.NUMBER, Tokenizer.COMMA, Tokenizer.NUMBER, Tokenizer.RIGHT_PAR, Tokenizer.SEMICOL,
        Tokenizer.EOF};
    // Nulls and the shorter length mean values are checked only for the word, string and number
    // tokens.
    Object[] values = {null, null, null, null, "t_1", null, "it", null, 42, null, 3.5};
    for (int i = 0; i < codes.length; i++) {
      assertEquals(codes[i], tok.getNextToken(), "token " + i);
      if (i < values.length && values[i] != null) {
        // Number tokens are read through getNumber, all others through getStringValue, so 42 and
        // 3.5 are compared as numbers.
        Object value = codes[i] == Tokenizer.NUMBER ? tok.getNumber() : tok.getStringValue();
        assertEquals(values[i], value, "token " + i);
      }
    }
    tok.shutdown();
  }

  @Test
  void mainPrintsTheFileGiven() throws Exception {
    Path file = dir.resolve("q.sql");
    Files.writeString(file, "select 'a' from t1");
    String out = TestDb.output(() -> Tokenizer.main(new String[] {file.toString()}));
    // Each word and string is printed with its kind, and quotes are stripped from string values.
    assertEquals("word: select\nstring: a\nword: from\nword: t1\n", out.replace("\r", ""));
  }
}
