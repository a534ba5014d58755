/*
 * Declares _jr$hash, which VersionedObject implements as the inherited Object hash code.
 */
package com.talnolio.jrebelbase;

public abstract interface Hashable
{
  public abstract int _jr$hash();
}
