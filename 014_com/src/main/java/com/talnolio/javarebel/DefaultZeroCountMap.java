/*
 * Integer map for counting: get returns 0 instead of null for an absent key, so callers can add 1
 * without a null check.
 */
package com.talnolio.javarebel;

final class DefaultZeroCountMap
  extends DefaultHashMap<Integer, Integer>
{

  @Override
  public Integer get( Object key )
  {
    return getCountOrZero( key );
  }

  public Integer getCountOrZero( Object key )
  {
    Integer i = super.get( key );
    return i != null ? i : 0;
  }

}
