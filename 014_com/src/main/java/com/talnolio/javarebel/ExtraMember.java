/*
 * Holds a member's name, descriptor and value in final fields; getPendingMembers returns lists of
 * these.
 */
package com.talnolio.javarebel;

public class ExtraMember
{
  public final String name;
  public final String desc;
  public final Object value;

  public ExtraMember( String name, String desc, Object value )
  {
    this.name = name;
    this.desc = desc;
    this.value = value;
  }
}
