/*
 * Holds an owner, a name and a value in final fields; AbstractClassInfo.getExtraMembers returns a
 * list of these.
 */
package com.talnolio.javarebel;

public class ConstantEntry {

  public final String owner;
  public final String name;
  public final Object value;

  public ConstantEntry(String owner, String name, Object value) {
    this.owner = owner;
    this.name = name;
    this.value = value;
  }
}
