/*
 * Unboxes the Character value of a char field for char reads and widens it for int, long, float or
 * double reads, so 'A' read as int gives 65. Byte and short reads throw.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class CharConverter extends Converter<Character> {
    CharConverter(Field field) {
        super(field);
    }

    char asChar(Object val) {
        return cast(val);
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
}
