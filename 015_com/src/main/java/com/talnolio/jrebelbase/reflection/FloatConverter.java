/*
 * Unboxes a float field's Float value for float reads, or widens it to double. Other targets
 * throw.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class FloatConverter extends Converter<Float> {
    FloatConverter(Field field) {
        super(field);
    }

    float asFloat(Object val) {
        return cast(val);
    }

    double asDouble(Object val) {
        return cast(val);
    }
}
