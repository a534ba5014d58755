/*
 * MethodFieldAccess calls forField on each typed get or set to obtain a helper suited to the
 * field's declared type. Reads hand the helper a ValueSupplier, so the underlying value is fetched
 * only if the helper chooses to convert it. Writes hand it a primitive and expect back an Object
 * to store. Failures become IllegalArgumentException, with class names taken from
 * ReloadSupport.getOriginalName.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

// Per-primitive-type conversions for a field; the base versions reject every conversion.
class TypedFieldAccessor<T> {

    private final Field field;

    TypedFieldAccessor(Field field) {
        this.field = field;
    }

    /**
     * The field type is compared against the primitive Class objects such as Byte.TYPE. So a field
     * declared as the boxed Integer gets ObjectFieldAccessor. A new helper is created on every
     * call.
     */
    static TypedFieldAccessor<?> forField(Field field) {
        Class<?> type = field.getType();
        if (type == Byte.TYPE) {
            return new ByteFieldAccessor(field);
        }
        if (type == Boolean.TYPE) {
            return new BooleanFieldAccessor(field);
        }
        if (type == Character.TYPE) {
            return new CharFieldAccessor(field);
        }
        if (type == Double.TYPE) {
            return new DoubleFieldAccessor(field);
        }
        if (type == Float.TYPE) {
            return new FloatFieldAccessor(field);
        }
        if (type == Integer.TYPE) {
            return new IntFieldAccessor(field);
        }
        if (type == Long.TYPE) {
            return new LongFieldAccessor(field);
        }
        if (type == Short.TYPE) {
            return new ShortFieldAccessor(field);
        }
        return new ObjectFieldAccessor(field);
    }

    byte getByte(ValueSupplier source) {
        throw conversionError("byte");
    }

    boolean getBoolean(ValueSupplier source) {
        throw conversionError("boolean");
    }

    char getChar(ValueSupplier source) {
        throw conversionError("char");
    }

    double getDouble(ValueSupplier source) {
        throw conversionError("double");
    }

    float getFloat(ValueSupplier source) {
        throw conversionError("float");
    }

    int getInt(ValueSupplier source) {
        throw conversionError("int");
    }

    long getLong(ValueSupplier source) {
        throw conversionError("long");
    }

    short getShort(ValueSupplier source) {
        throw conversionError("short");
    }

    T cast(Object value) {
        // T is erased, so this cast performs no runtime check on the value.
        return (T) value;
    }

    T get(ValueSupplier source) {
        return cast(source.get());
    }

    /**
     * A reject method returns the Object to write when the value is accepted. In this base class
     * each one throws, carrying the value and its primitive type in the message.
     */
    Object rejectByte(byte value) {
        throw typeError(Byte.TYPE, value);
    }

    Object rejectBoolean(boolean value) {
        throw typeError(Boolean.TYPE, value);
    }

    Object rejectChar(char value) {
        throw typeError(Character.TYPE, value);
    }

    Object rejectDouble(double value) {
        throw typeError(Double.TYPE, value);
    }

    Object rejectFloat(float value) {
        throw typeError(Float.TYPE, value);
    }

    Object rejectInt(int value) {
        throw typeError(Integer.TYPE, value);
    }

    Object rejectLong(long value) {
        throw typeError(Long.TYPE, value);
    }

    Object rejectShort(short value) {
        throw typeError(Short.TYPE, value);
    }

    /**
     * These are the defaults in this base class: values are not nullable, and any value is
     * accepted.
     */
    boolean isNullable() {
        return false;
    }

    boolean accepts(Object value) {
        return true;
    }

    private RuntimeException conversionError(String to) {
        // The message is built as "Attempt to get <type> field "<Class>.<name>" with illegal data
        // type conversion to <to>". For example, getInt on a boolean field ends with "conversion
        // to int".
        return new IllegalArgumentException("Attempt to get " +
                                            ReloadSupport.getOriginalName(field.getType()) +
                                            " field " +
                                            '\"' + ReloadSupport.getOriginalName(field.getDeclaringClass()) + '.' + field.getName() + '\"' +
                                            " with illegal data type conversion to " + to);
    }

    private RuntimeException typeError(Class<?> type, Object value) {
        // The value is described with its type in parentheses. For example, rejectByte(5)
        // describes it as "(" + getOriginalName(byte) + ")5".
        return new IllegalArgumentException(describeSetFailure(field, '(' + ReloadSupport.getOriginalName(type) + ')' + value));
    }

    /**
     * The message is built as "Can not set", then " static" and " final" only when those modifiers
     * are present, then " <type> field <Class>.<name> to " and the value description. A static
     * non-final field therefore yields "Can not set static <type> field ...".
     */
    public static String describeSetFailure(Field field, String valueDescription) {
        String message = "Can not set";
        if (Modifier.isStatic(field.getModifiers())) {
            message += " static";
        }
        if (Modifier.isFinal(field.getModifiers())) {
            message += " final";
        }
        message += ' ' +
                   ReloadSupport.getOriginalName(field.getType()) +
                   " field " +
                   ReloadSupport.getOriginalName(field.getDeclaringClass()) +
                   '.' +
                   field.getName() +
                   " to ";
        return message + valueDescription;
    }
}
