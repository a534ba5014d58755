/*
 * Pairs a Date with a millisecond count as public final fields. toString and equals work by
 * reflection, and hashCode is built from the same two fields so that equal values hash alike.
 */
package com.talnolio.javarebel;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class TimedValue {
    
    public final Date date;
    public final long millis;
    
    public TimedValue(Date date, long millis) {
        super();
        this.date = date;
        this.millis = millis;
    }
    
    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Compares every non-transient field by reflection; the classes of the two objects must be
        // compatible for a true result.
        return EqualsBuilder.reflectionEquals(this, obj);
    }
    
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(date).append(millis).toHashCode();
    }
}
