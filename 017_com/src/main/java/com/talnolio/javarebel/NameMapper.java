/*
 * Maps one name string to another; implementations define the rule.
 */
package com.talnolio.javarebel;

public interface NameMapper {

  public String map(String name);
}
