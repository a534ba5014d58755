/*
 * Unboxes a double field's Double value. Only double reads are allowed; all other targets throw.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class DoubleConverter extends Converter<Double> {
    DoubleConverter(Field field) {
        super(field);
    }

    double asDouble(Object val) {
        return cast(val);
    }
}
