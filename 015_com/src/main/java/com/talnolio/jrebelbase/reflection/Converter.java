/*
 * Base class for the per-type converters. Every target type throws here unless a subclass for the
 * field's primitive type overrides it, and cast gives subclasses the raw value typed as their
 * boxed class.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.Field;

class Converter<T> {
    private final Field field;

    Converter(Field field) {
        this.field = field;
    }

    byte asByte(Object val) {
        throw conversionError("byte");
    }

    char asChar(Object val) {
        throw conversionError("char");
    }

    double asDouble(Object val) {
        throw conversionError("double");
    }

    float asFloat(Object val) {
        throw conversionError("float");
    }

    int asInt(Object val) {
        throw conversionError("int");
    }

    long asLong(Object val) {
        throw conversionError("long");
    }

    short asShort(Object val) {
        throw conversionError("short");
    }

    /**
     * The cast is unchecked and erased, so a wrong or null value fails only where a subclass
     * unboxes the result, as ClassCastException or NullPointerException.
     */
    @SuppressWarnings("unchecked")
    T cast(Object val) {
        return (T)val;
    }

    /**
     * The message names the field's type, its declaring class as returned by
     * ModuleRegistry.getUnversionedName, the field name and the requested target.
     */
    private RuntimeException conversionError(String type) {
        return new IllegalArgumentException("Attempt to get " + field.getType().getName() + " " +
            "field \"" + ModuleRegistry.getUnversionedName(field.getDeclaringClass()) + "."
            + field.getName() + "\" with illegal data type conversion to " + type);
    }
}
