/*
 * Pairs a Date with a long timestamp. equals and toString work by reflection, and hashCode is
 * built from the same two fields, so equal values hash alike. The Date is kept by reference, so
 * mutating it afterwards changes both equality and hash.
 */
package com.talnolio.javarebel;

import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.EqualsBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.HashCodeBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;

public class TimedValue {
  public final Date date;
  public final long timestamp;

  public TimedValue(Date date, long timestamp) {
    this.date = date;
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .toString();
  }

  @Override
  public boolean equals(Object o) {
    // The empty exclusion array leaves both date and timestamp in the comparison.
    return EqualsBuilder.reflectionEquals(this, o, new String[0]);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(date)
        .append(timestamp)
        .toHashCode();
  }
}
