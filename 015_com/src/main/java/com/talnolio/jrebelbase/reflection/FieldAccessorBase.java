/*
 * Implements the platform FieldAccessor contract on top of two subclass hooks: every getter goes
 * through readValue and every setter through writeValue. Typed getters pass the boxed value to a
 * Converter chosen from the field's declared type, so the allowed widenings follow that type. The
 * typed setters box their primitive and pass its primitive class as the expected type, while set
 * passes the field's own type. The field is protected and not final because subclasses replace it
 * when a class version changes.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

import sun.reflect.FieldAccessor;

abstract class FieldAccessorBase implements FieldAccessor {
    protected Field field;

    public FieldAccessorBase(Field field) {
        this.field = field;
    }

    protected abstract Object readValue(Object target) throws IllegalArgumentException;

    protected abstract void writeValue(Object target, Class<?> expectedType, Object value)
        throws IllegalArgumentException, IllegalAccessException;

    public final Object get(Object target) throws IllegalArgumentException {
        return readValue(target);
    }

    /**
     * Casts straight to Boolean, so a boolean read of any other field type fails with
     * ClassCastException instead of the conversion error.
     */
    public final boolean getBoolean(Object target) throws IllegalArgumentException {
        return (Boolean)readValue(target);
    }

    /**
     * A converter is created anew on every typed read; none is kept on the accessor.
     */
    public final byte getByte(Object target) throws IllegalArgumentException {
        return createConverter().asByte(readValue(target));
    }

    public final char getChar(Object target) throws IllegalArgumentException {
        return createConverter().asChar(readValue(target));
    }

    public final short getShort(Object target) throws IllegalArgumentException {
        return createConverter().asShort(readValue(target));
    }

    /**
     * For example, an int field holding 5 gives 5 here and 5L from getLong. getByte and getShort
     * throw IllegalArgumentException because IntConverter does not override them.
     */
    public final int getInt(Object target) throws IllegalArgumentException {
        return createConverter().asInt(readValue(target));
    }

    public final long getLong(Object target) throws IllegalArgumentException {
        return createConverter().asLong(readValue(target));
    }

    public final float getFloat(Object target) throws IllegalArgumentException {
        return createConverter().asFloat(readValue(target));
    }

    public final double getDouble(Object target) throws IllegalArgumentException {
        return createConverter().asDouble(readValue(target));
    }

    /**
     * The expected type is the field's own declared type, whereas the typed setters below pass the
     * primitive class of their argument.
     */
    public final void set(Object target, Object value) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, field.getType(), value);
    }

    public final void setBoolean(Object target, boolean z) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Boolean.TYPE, z);
    }

    public final void setByte(Object target, byte b) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Byte.TYPE, b);
    }

    public final void setChar(Object target, char c) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Character.TYPE, c);
    }

    public final void setShort(Object target, short s) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Short.TYPE, s);
    }

    public final void setInt(Object target, int i) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Integer.TYPE, i);
    }

    public final void setLong(Object target, long l) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Long.TYPE, l);
    }

    public final void setFloat(Object target, float f) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Float.TYPE, f);
    }

    public final void setDouble(Object target, double d) throws IllegalArgumentException, IllegalAccessException {
        writeValue(target, Double.TYPE, d);
    }

    /**
     * Maps the field's primitive type to its converter. Boolean, reference and array fields reach
     * the IllegalStateException, so getByte through getDouble fail on them.
     */
    private Converter<?> createConverter() {
        Class<?> type = field.getType();
        Converter<?> converter;

        if (type == byte.class) {
            converter = new ByteConverter(field);
        } else if (type == char.class) {
            converter = new CharConverter(field);
        } else if (type == double.class) {
            converter = new DoubleConverter(field);
        } else if (type == float.class) {
            converter = new FloatConverter(field);
        } else if (type == int.class) {
            converter = new IntConverter(field);
        } else if (type == long.class) {
            converter = new LongConverter(field);
        } else if (type == short.class) {
            converter = new ShortConverter(field);
        } else {
            throw new IllegalStateException("no converter for " + type);
        }
        return converter;
    }

}
