/*
 * Serves as an immutable key from class name, reload generation and reload type, with the hash
 * computed once in the constructor. Equality needs all three fields to match and the exact same
 * class, so a subclass instance never equals a ReloadKey.
 */
package com.talnolio.reload;

public class ReloadKey
{
  final String name;
  final int generation;
  final ReloadType type;
  final int hash;

  ReloadKey(String name, int generation, ReloadType type) {
    this.name = name;
    this.generation = generation;
    this.type = type;
    this.hash = (name.hashCode() ^ generation ^ type.hashCode());
  }

  public String getName() {
    return this.name;
  }

  public int hashCode()
  {
    return this.hash;
  }

  public boolean equals(Object object)
  {
    if (this == object)
      return true;
    if ((object == null) || (!getClass().equals(object.getClass())))
      return false;
    ReloadKey other = (ReloadKey)object;
    return (this.generation == other.generation) && (this.type == other.type) && (this.name.equals(other.name));
  }
}
