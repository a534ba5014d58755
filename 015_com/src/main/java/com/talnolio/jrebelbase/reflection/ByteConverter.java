/*
 * Unboxes the Byte value read from a byte field and widens it for byte, short, int, long, float or
 * double reads. Char reads keep the base class error.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class ByteConverter extends Converter<Byte> {
    ByteConverter(Field field) {
        super(field);
    }

    byte asByte(Object val) {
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

    short asShort(Object val) {
        return cast(val);
    }
}
