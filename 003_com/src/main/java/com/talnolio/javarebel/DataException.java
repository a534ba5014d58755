/*
 * Exception type with no-argument, message and message-with-cause constructors.
 */
package com.talnolio.javarebel;

public class DataException extends BaseException
{
  public DataException()
  {
  }

  public DataException(String message)
  {
    super(message);
  }

  public DataException(String message, Throwable th)
  {
    super(message, th);
  }
}
