/*
 * Removes a leading '>' marker from a name and returns names without it unchanged.
 */
package com.talnolio.javarebel;

class UnmarkingMapper extends NameRemapper {
  @Override
  public String map(String name) {
    return name.charAt(0) == '>' ? name.substring(1) : name;
  }
}
