/*
 * Turns a SQL text file into integer token codes by wrapping a configured `StreamTokenizer`. Codes
 * cover keywords, words, numbers, single-quoted strings and four delimiters; after each
 * `getNextToken` the caller reads the current token's text through `getStringValue` or its value
 * through `getNumber`. Keyword matching ignores case. Line ends and unmapped characters come back
 * as -1, and end of input as `EOF`.
 */
package dbutils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.Map;

public class Tokenizer {
  StreamTokenizer stok;
  Map keywordMap = new HashMap();
  BufferedReader in = null;

  /**
   * All codes are distinct and none is -1, which `getNextToken` reserves for line ends and
   * unmapped characters.
   */
  public final static int STRING = 1;
  public final static int INSERT = 2;
  public final static int INTO = 3;
  public final static int VALUES = 4;
  public final static int NULL_TOK = 5;
  public final static int TIMESTAMP = 12;
  public final static int LEFT_PAR = 6;
  public final static int RIGHT_PAR = 7;
  public final static int SEMICOL = 8;
  public final static int COMMA = 9;
  public final static int WORD = 10;
  public final static int NUMBER = 11;
  public final static int EOF = 100;


  public Tokenizer(String filename) throws IOException {
    this.in = new BufferedReader(new FileReader(filename));
    this.stok = new StreamTokenizer(in);
    // After resetSyntax every character is ordinary, so only the classes set below apply. A word
    // goes on over digits, so col1 is read as one word.
    stok.resetSyntax();
    // Adds digits, '.' and '-' as number characters, so -5 or 2.5 arrives as a number token.
    stok.parseNumbers();
    stok.eolIsSignificant(true);
    // The string value excludes the quotes; a doubled quote closes one string and opens the next,
    // giving two STRING tokens.
    stok.quoteChar('\'');
    stok.wordChars('a', 'z');
    stok.wordChars('A', 'Z');
    stok.wordChars('_', '_');
    stok.ordinaryChar('(');
    stok.ordinaryChar(')');
    stok.ordinaryChar(',');
    stok.ordinaryChar(';');
    // Only space and tab are skipped; any other character not configured here, line ends included,
    // falls through to `getDelimiter` and yields -1.
    stok.whitespaceChars(' ',' ');
    stok.whitespaceChars('\t','\t');
    // configure keywords
    keywordMap.put("insert", new Integer(INSERT));
    keywordMap.put("into", new Integer(INTO));
    keywordMap.put("values", new Integer(VALUES));
    keywordMap.put("timestamp", new Integer(TIMESTAMP));

  }

  public void shutdown() {
    if (in != null) {
      try {
        in.close();
      } catch (Exception x) {
      }
    }
  }

  protected int getKeywordCode(String word) {
    // Lower-casing makes INSERT, Insert and insert equal. NULL is not in the map, so it arrives as
    // WORD.
    Integer code = (Integer) keywordMap.get(word.toLowerCase());
    return code != null ? code.intValue() : -1;
  }

  public String getStringValue() {
    return stok.sval;
  }

  protected int getDelimiter(int c) {
    switch (c) {
      case '(':
        return LEFT_PAR;
      case ')':
        return RIGHT_PAR;
      case ';':
        return SEMICOL;
      case ',':
        return COMMA;
    }
    return -1;
  }

  /**
   * Whole values within 1e-10 come back as Integer and others as Double: 42.0 gives 42, 3.5 stays
   * 3.5. A value beyond int range gives a large difference and stays Double.
   */
  public Number getNumber() {
    Double num = new Double(stok.nval);
    double diff = stok.nval - num.intValue();
    if (Math.abs(diff) < 1.0E-10) {
      return new Integer(num.intValue());
    } else {
      return num;
    }
  }

  public int getNextToken() throws IOException {
    int ttype = stok.nextToken();
    int tc = -1;
    switch (ttype) {
      case StreamTokenizer.TT_EOF:
        return EOF;
      case StreamTokenizer.TT_NUMBER:
        return NUMBER;
      case StreamTokenizer.TT_WORD:
        tc = getKeywordCode(stok.sval);
        return tc == -1 ? WORD : tc;
      default:
        // A quoted string is reported with the quote character itself as its type.
        if (ttype == '\'') {
          tc = STRING;
        } else {
          tc = getDelimiter(ttype);
        }
    }
    return tc;
  }

  /**
   * Prints each string, word and number token; other codes are read and ignored.
   */
  public static void main(String[] args) {
    String filename = args.length > 0 ? args[0] : "c:/cygwin/home/user1/test.sql";
    Tokenizer tokenizer = null;
    try {
      tokenizer = new Tokenizer(filename);
      int tc = -1;
      while (true) {
        if ((tc = tokenizer.getNextToken()) == EOF) {
          break;
        }
        switch (tc) {
          case STRING:
            System.out.println("string: " + tokenizer.getStringValue());
            break;
          case WORD:
            System.out.println("word: " + tokenizer.getStringValue());
            break;
          case NUMBER:
            System.out.println("number: " + tokenizer.getNumber());
            break;
        }
      }
    } catch (Exception x) {
      x.printStackTrace();
    } finally {
      if (tokenizer != null) {
        tokenizer.shutdown();
      }
    }

  }
}
