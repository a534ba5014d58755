/*
 * Header holding a name, a value and a folded flag, rendered as a single line of name, colon,
 * space, value and CRLF.
 */
package com.talnolio.javarebel;

/**
 * A single HTTP header line.
 */
public final class HttpHeader extends NameValue
{

  public HttpHeader()
  {
    this(null, null);
  }

  public HttpHeader(String name, String value)
  {
    super(name, value);
  }

  public HttpHeader(String name, String value, boolean isFolded)
  {
    super(name, value);
    folded = isFolded;
  }

  /**
   * <p>Returns this well-formated HttpHeader as a String.</p>
   *
   * @return string representation
   */
  public String formatLine()
  {
    StringBuffer buf = new StringBuffer();
    // A null name or value becomes an empty string, so new HttpHeader() formats as ": " followed
    // by CRLF.
    buf.append(null == getName() ? "" : getName()).append(": ").append(null == getValue() ? "" : getValue()).append("\r\n");

    return buf.toString();
  }

  public String toString()
  {
    return formatLine();
  }

  public boolean isFolded()
  {
    return folded;
  }

  private boolean folded = false;

}
