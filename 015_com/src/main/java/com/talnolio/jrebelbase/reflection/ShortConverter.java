/*
 * Unboxes a short field's Short value for short reads and widens it for int, long, float or double
 * reads. Byte and char reads throw.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class ShortConverter extends Converter<Short> {
    ShortConverter(Field field) {
        super(field);
    }

    double asDouble(Object val) {
        return cast(val);
    }

    float asFloat(Object val) {
        return cast(val);
    }

    int asInt(Object val) {
        return cast(val);
    }

    long asLong(Object val) {
        return cast(val);
    }

    short asShort(Object val) {
        return cast(val);
    }
}
