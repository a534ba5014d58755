package com.talnolio.javarebel;

import java.util.Date;

public class TimedValue {
  /**
   * The Date is stored as passed in, so a caller who mutates it also changes this value's equals
   * and hashCode.
   */
  public final Date date;
  public final long timestamp;

  public TimedValue(Date date, long timestamp) {
    this.date = date;
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    return new ToStringHelper(this, ToStringFormat.COMPACT)
        .toString();
  }

  @Override
  public boolean equals(Object o) {
    // Compares fields by reflection, while hashCode lists them by hand. A new field must be added
    // to hashCode too.
    return EqualsHelper.reflectionEquals(this, o, new String[0]);
  }

  @Override
  public int hashCode() {
    return new HashCodeHelper()
        .appendObject(date)
        .appendLong(timestamp)
        .toHashCode();
  }
}
