/*
 * Unboxes an int field's Integer value for int, long, float or double reads. Float may round:
 * 16777217 becomes 16777216.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class IntConverter extends Converter<Integer> {
    IntConverter(Field field) {
        super(field);
    }

    float asFloat(Object val) {
        return cast(val);
    }

    double asDouble(Object val) {
        return cast(val);
    }

    int asInt(Object val) {
        return cast(val);
    }

    long asLong(Object val) {
        return cast(val);
    }
}
