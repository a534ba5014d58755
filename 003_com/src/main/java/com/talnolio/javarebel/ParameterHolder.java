/*
 * Pairs the boolean passed to the superclass with a ParameterValue; equals and hashCode use only
 * that value, so holders with different booleans but equal values match.
 */
package com.talnolio.javarebel;

/**
 * A boolean flag with a value. Equality looks only at the value.
 */
public class ParameterHolder
    extends BooleanValue
{
  private ParameterValue value;

  protected ParameterHolder(boolean value, ParameterValue onValue)
  {
    super(value);
    this.value = onValue;
  }

  public ParameterValue getValue2()
  {
    return value;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ParameterHolder)) return false;
    ParameterHolder that = (ParameterHolder)obj;
    return this.value == null ? that.getValue2() == null : this.value.equals(that.getValue2());
  }

  @Override
  public int hashCode()
  {
    int hashCode = 0;
    // A null value hashes to 0, matching equals, which treats two nulls as equal.
    return hashCode ^= value == null ? 0 : value.hashCode();
  }
}
