/*
 * Name/value pair with an optional flag, false unless passed in. describe and toString render
 * "name: value" plus CRLF and show a null part as empty, so a null name with value x gives ": x"
 * and CRLF. parseLines hands the value to LineParser.
 */
package com.talnolio.javarebel;

public class NamedValue extends NameValuePair
{
  private boolean flag = false;  
  public NamedValue()
  {
      this( null, null );
  }

  public NamedValue(String name, String value)
  {
      super(name, value );
  }
  
  public NamedValue(String name, String value, boolean flag)
  {
      super(name, value );
      this.flag  = flag;
  }
  
  public String describe()
  {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append( null == getName()?"":getName() );
      buffer.append( ": " );
      buffer.append( null == getValue()?"":getValue() );
      buffer.append( "\r\n" );
      
      return buffer.toString();
  }
  
  public String toString()
  {
      return describe();
  }
  
  
  public LineParser[] parseLines()
  {
      return LineParser.parseLines( getValue() );  
  }

  public boolean isFlagged(){
    return flag;
  }
}
