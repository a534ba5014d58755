/*
 * Maps a name through the inherited remapping, then prefixes '>' to mark it.
 */
package com.talnolio.javarebel;

class MarkingMapper extends NameRemapper {
  @Override
  public String map(String name) {
    return '>' + super.map(name);
  }
}
