/*
 * Runtime exception carrying an expected and an actual class name that did not match.
 */
package com.talnolio.javarebel;

public class ClassNameMismatchException extends RuntimeException
{

  private static final long serialVersionUID = 1L;
  private final String expectedName;
  private final String actualName;

  public ClassNameMismatchException(String expected, String actual)
  {
    super("Expected: " + expected + ", actual: " + actual);
    // Names are stored in dotted form, e.g. "com/a/B" becomes "com.a.B"; the message keeps them as
    // passed.
    expectedName = expected.replace('/', '.');
    actualName = actual.replace('/', '.');
  }

  public String getActualName()
  {
    return actualName;
  }

}
