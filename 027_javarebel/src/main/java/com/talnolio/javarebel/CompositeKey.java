/*
 * Key type that adds no fields to KeyBase: toString appends fixed null parts, and hashCode folds
 * null into the base hash twice.
 */
package com.talnolio.javarebel;

public final class CompositeKey extends KeyBase
{
  public CompositeKey()
  {
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer(super.toString());
    result.append("@");
    // StringBuffer.append of a null String adds the text "null", so the result is the base string
    // followed by "@null.null".
    result.append((String) null);
    result.append(".");
    result.append((String) null);
    return result.toString();
  }

  public int hashCode()
  {
    int result = super.hashCode();
    result = HashUtil.combineHash(result, null);
    result = HashUtil.combineHash(result, null);
    return result;
  }

  public boolean equals( Object val )
  {
    if ( val == null )
       return false;
    if ( this == val )
       return true;
    // Only a CompositeKey that the base class also calls equal can match.
    if ( !( super.equals( val ) && val instanceof CompositeKey ) )
       return false;
    else
    {
      if ( !( HashUtil.equalsNullSafe(null, null) && HashUtil.equalsNullSafe(null, null) ) )
        return false;
    }
    return true;
  }
}
