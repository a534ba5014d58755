/*
 * Key pairing a directory with a case-sensitivity flag; two keys are equal only when both
 * directory and flag match, and the flag scales the directory hash by 7 or 13.
 */
package com.talnolio.javarebel;

import java.io.File;

class CacheKey
{
  private File dir;
  private boolean caseSensitive;

  CacheKey(File dir, boolean caseSensitive)
  {
    this.dir = dir;
    this.caseSensitive = caseSensitive;
  }

  @Override
  public int hashCode()
  {
    return dir.hashCode() * (caseSensitive ? 7 : 13);
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (o == null || !getClass().equals(o.getClass())) return false;
    CacheKey ck = (CacheKey) o;
    return dir.equals(ck.dir) && caseSensitive == ck.caseSensitive;
  }
}
