package com.norritec.d7.osb.csv;

import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/** <br>This class is used to parse character-separated-value-attributed data.  Its methods are not thread-safe.</br>
 *
 */
public final class CharSVRecordReader {

  private char columnDelimiter;

  private char quote;

  private BufferedReaderEx inputReader;

  private StringBuilder currentString;

  private boolean isInQuote;

  private boolean columnStarted;

  private boolean wasQuoted;

  /**
   * Creates a new <code>CharSVRecordReader</code> instance.
   *
   * @param columnDelimiter
   * @param quote
   */
  public CharSVRecordReader(final char columnDelimiter, final char quote) {
    this.columnDelimiter = columnDelimiter;
    this.quote = quote;
  }

  private void initializeColumnData() {
    this.currentString = new StringBuilder();
    this.isInQuote = false;
    this.columnStarted = false;
    this.wasQuoted = false;
  }

  /**
   * @param reader <code>BufferedReader</code> to read data from.
   * @return <code>String</code> array of column values read.<br>null</br> if the
   * end of file has been reached.
   * @throws IOException
   */
  public String[] read(final BufferedReaderEx reader)
    throws IOException {
    return read(reader, null);
  }

  /**
   * @param reader <code>BufferedReader</code> to read data from.
   * @param inputPortion portion of read input which was parsed
   *
   * @return <code>String</code> array of column values read.<br>null</br> if the
   * end of file has been reached.
   * @throws IOException
   */
  public String[] read(final BufferedReaderEx reader, StringBuilder inputPortion)
    throws IOException {
    this.inputReader = reader;
    final String nextLine = this.inputReader.readLine();

    if (nextLine == null) {
      return null;
    }

    if (inputPortion != null) {
      inputPortion.setLength(0);
      inputPortion.append(nextLine);
    }

    // State is reset per record, so a quote left open by a record that threw does not carry into
    // the next read.
    initializeColumnData();
    final List<String> result = new ArrayList<String>();

    parse(nextLine, result);

    // readLine drops the line break, so a quoted column spanning lines gets a single "\n" put
    // back, whatever terminator the input used. The raw copy in inputPortion is joined the same
    // way.
    while (this.isInQuote) {
      this.currentString.append("\n");

      final String continuedRecordLine = this.inputReader.readLine();

      // End of input inside an open quote is an error, and no partial record is returned.
      if (continuedRecordLine == null) {
        throw new EOFException("Unterminated wrapped column with values " + result
          + " and final unterminated wrapped column value " + this.currentString.toString());
      } else {
        if (inputPortion != null) {
          inputPortion.append("\n");
          inputPortion.append(continuedRecordLine);
        }
        parse(continuedRecordLine, result);
      }
    }

    return result.toArray(new String[0]);
  }

  private void parse(final String nextLine, final List<String> result)
    throws StreamCorruptedException {
    final int max = nextLine.length();

    for (int i = 0; i < max; i++) {
      final char nextChar = nextLine.charAt(i);
      // 0 stands for "no next character" at the end of the line, so a quote in the last position
      // closes the column.
      final char nextNextChar = ((i + 1) < max) ? nextLine.charAt(i + 1) : 0;

      if (this.isInQuote) {
        i = processQuotedChar(i, nextChar, nextNextChar);
      } else {
        processUnquotedChar(nextChar, result);
      }
    }

    // A line ends the last column unless a quote is still open. An empty line therefore yields one
    // empty column, and a trailing delimiter yields a trailing empty column.
    if (!this.isInQuote) {
      addResult(result);
      this.currentString = new StringBuilder();
    }
  }

  private void addResult(final List<String> result) {
    result.add(this.currentString.toString());
  }

  /**
   * @param nextChar
   * @param result
   * @throws StreamCorruptedException For a quote inside already started unquoted column data, or non-whitespace after a closing quote.
   */
  private void processUnquotedChar(final char nextChar, final List<String> result)
    throws StreamCorruptedException {
    if (nextChar == this.quote) {
      if (this.columnStarted) {
        // Allow the quote to start a column if preceded by whitespace only--the whitespace will not be processed later in this branch if no quote appears.
        throw new StreamCorruptedException(
          "Column data already started without delimiting quote '" + this.currentString + "'. Cannot place a quote now.");
      }
      this.isInQuote = true;
      this.columnStarted = true;
      this.wasQuoted = true;
    } else if (nextChar == this.columnDelimiter) {
      addResult(result);
      // A delimiter closes the column even when it is empty, so "a,,b" gives three columns.
      initializeColumnData();
    } else {
      final boolean isWhitespace = Character.isWhitespace(nextChar);

      // After a closing quote only whitespace may follow until the next delimiter, and that
      // whitespace is dropped.
      if (this.wasQuoted) {
        if (!isWhitespace) {
          throw new StreamCorruptedException("Continuation of previously terminally quoted value disallowed '" + this.currentString);
        }
        // else ignore whitespace
        return;
      }

      if (!this.columnStarted && !isWhitespace) {
        this.columnStarted = true; // Leading whitespace is skipped until the first non-whitespace character.
      }

      // Leading whitespace of an unquoted column is dropped, but inner and trailing whitespace is
      // kept, so " a b " gives "a b ".
      if (this.columnStarted) {
        this.currentString.append(nextChar);
      }
    }
  }

  /**
   * @param index
   * @param nextChar
   * @param nextNextChar
   * @return potentially incremented next index
   */
  private int processQuotedChar(final int index, final char nextChar, final char nextNextChar) {
    int i = index;

    if (nextChar == this.quote) {
      // Two quotes inside a quoted column stand for one literal quote, and the index moves past
      // the second.
      if (nextNextChar == this.quote) {
        ++i;
        this.currentString.append(nextChar);
      } else {
        // A single quote closes the column. Later characters on the line go through
        // processUnquotedChar.
        this.isInQuote = false;
      }
    } else {
      this.currentString.append(nextChar);
    }

    return i;
  }
}
