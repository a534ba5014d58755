/*
 * Immutable name and value for one request parameter; encodeParams accepts a null value.
 */
package com.talnolio.javarebel;

public final class HttpParam
{
  final String name;
  final String value;
  
  public HttpParam(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
}
