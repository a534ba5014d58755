package com.talnolio.javarebel;

/**
 * A document that XmlElement.parseFromReader could not read; the message names the line where
 * it failed, when the parser knows it.
 */
public class XmlParseException extends RuntimeException {

  private final int lineNr;

  public XmlParseException(int lineNr, String message) {
    super(lineNr < 0 ? message : "Problem parsing XML at line " + lineNr + ": " + message);
    this.lineNr = lineNr;
  }

  public int getLineNr() {
    return lineNr;
  }
}
