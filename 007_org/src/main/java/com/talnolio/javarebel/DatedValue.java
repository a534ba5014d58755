/*
 * Immutable pair of a timestamp and a long value with value-based equality: equals compares the
 * fields reflectively, hashCode combines the same two fields, and toString prints them in
 * short-prefix style.
 */
package com.talnolio.javarebel;

import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.EqualsBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.HashCodeBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;

public final class DatedValue {
    public final Date timestamp;
    public final long value;


    public DatedValue(Date timestamp, long value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override public final String toString() {
        return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
    }

    /**
     * Reflective comparison covers exactly the two fields hashCode mixes, so equal instances hash
     * alike; the timestamp is compared through Date.equals.
     */
    @Override public final boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override public final int hashCode() {
        return new HashCodeBuilder().
            append(timestamp).
            append(value).
            toHashCode();
    }
}
