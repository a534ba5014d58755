/*
 * Unboxes a long field's Long value for long reads, or widens it to float or double. Narrower
 * targets throw.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class LongConverter extends Converter<Long> {
    LongConverter(Field field) {
        super(field);
    }

    float asFloat(Object val) {
        return cast(val);
    }

    double asDouble(Object val) {
        return cast(val);
    }

    long asLong(Object val) {
        return cast(val);
    }
}
