/*
 * Reads and writes a field by calling static accessor methods on the field's declaring class
 * instead of touching the field directly. findAccessor builds the method name with
 * FieldAccessorName.prefixName. It looks for a getter taking (Object) or a setter taking (Object,
 * field type), and throws IllegalStateException when neither is found. The constructor resolves
 * only the requested direction; set and get find the other on first use. Before calling the
 * method, set and get run the receiver and final-field checks from AbstractFieldAccessor. They
 * also convert the target or value through ValueConverter when ReloadSupport reports a module for
 * the class or type.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.FieldAccessorName;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class MethodFieldAccess implements FieldAccess2 {

    private final Field field;
    /**
     * True when ReloadSupport.getModule returns a module for the declaring class. In that case the
     * target is converted to the accessor method's declaring class before each call.
     */
    private final boolean convertTarget;
    /**
     * The same test, applied to the field's type. When true, set converts the value to the
     * setter's second parameter type.
     */
    private final boolean convertValue;
    private final boolean strict;
    /**
     * Either method may still be null here. set and get fill in the missing one through
     * findAccessor on first use.
     */
    private Method getMethod;
    private Method setMethod;

    MethodFieldAccess(Field field, boolean strict, boolean getter) {
        this.field = field;
        this.getMethod = getter ? findAccessor(getter) : null;
        // only the accessor for the requested direction is looked up up front
        this.setMethod = getter ? null : findAccessor(getter);
        this.convertTarget = ReloadSupport.getModule(field.getDeclaringClass()) != null;
        this.convertValue = ReloadSupport.getModule(field.getType()) != null;
        this.strict = strict;
    }

    @Override
    public void set(Object target,
                    Object value)
            throws IllegalArgumentException, IllegalAccessException {
        // When not strict, every final field is checked. When strict, only static final fields are
        // checked. Example: strict with an instance final field skips checkFinalSet and goes
        // straight to the setter.
        if ((!strict || Modifier.isStatic(field.getModifiers())) && Modifier.isFinal(field.getModifiers())) {
            AbstractFieldAccessor.checkFinalSet(field, field.getType(), value);
        }

        // For an instance field the target must be non-null, because getClass is called on it.
        // checkReceiver is reached only when the target's class is not assignable to the declaring
        // class.
        if (!Modifier.isStatic(field.getModifiers()) && !ReflectionFacade.isAssignableFrom(field.getDeclaringClass(), target.getClass())) {
            AbstractFieldAccessor.checkReceiver(field, target);
        }

        if (this.setMethod == null) {
            this.setMethod = findAccessor(false);
        }
        // The conversion reads the resolved setter, so it must come after the lazy lookup above.
        if (convertTarget) {
            target = ValueConverter.convertArgument(target,
                                     setMethod.getDeclaringClass());
        }
        if (convertValue) {
            // Index 1 is the value parameter. This matches the (Object, field type) signature that
            // findAccessor searches for.
            value = ValueConverter.convertArgument(value,
                                    setMethod.getParameterTypes()[1]);
        }
        try {
            // The receiver is null because the accessor method is static. The target is passed as
            // its first argument.
            setMethod.invoke(null,
                    target,
                    value);
        }
        catch (InvocationTargetException e) {
            // An exception thrown inside the accessor is unwrapped and rethrown as
            // IllegalStateException, keeping the original as the cause.
            Throwable cause = e.getCause();
            throw new IllegalStateException(cause);
        }
    }

    @Override
    public Object get(Object target) throws IllegalArgumentException {

        // This is the same receiver rule as in set. A null target for an instance field fails on
        // getClass.
        if (!Modifier.isStatic(field.getModifiers()) && !ReflectionFacade.isAssignableFrom(field.getDeclaringClass(), target.getClass())) {
            AbstractFieldAccessor.checkReceiver(field, target);
        }

        if (this.getMethod == null) {
            this.getMethod = findAccessor(true);
        }
        if (convertTarget) {
            target = ValueConverter.convertArgument(target,
                                     getMethod.getDeclaringClass());
        }
        try {
            return getMethod.invoke(null,
                                    target);
        }
        catch (IllegalAccessException e) {
            // get declares no IllegalAccessException, so an access failure here is wrapped as
            // IllegalStateException. set lets that exception propagate instead.
            throw new IllegalStateException(e);
        }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Returns null both when the method does not exist and when a class it needs cannot be loaded.
     * findAccessor then decides how to fail.
     */
    private static Method findMethod(Class<?> clazz,
                                     String name,
                                     Class<?>... types) {
        try {
            return SecureReflection.findAccessibleMethod(clazz,
                    name,
                    types);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
        catch (NoClassDefFoundError e) {
            // log and treat the method as not found
            ReflectionLog.log.warn("Failed finding field access method '" + name + "' in '" + clazz.getName() + "'",
                    e);
            return null;
        }
    }

    private Method findAccessor(boolean getter) {
        String name = FieldAccessorName.prefixName(field.getName(),
                getter);
        Class<?> clazz = field.getDeclaringClass();
        Class<?> type = field.getType();
        // The getter takes the target as Object. The setter also takes the new value as the
        // field's own type, so for an int field it is looked up with (Object, int).
        Class<?>[] parameters = getter ? new Class<?>[]{ Object.class }
                : new Class<?>[]{ Object.class, type };
        Method method = findMethod(clazz,
                name,
                parameters);
        // The failure is logged at info level and also thrown. When thrown from the constructor,
        // FieldAccessor2 falls back to plain access. When thrown from the lazy lookup in set or
        // get, the exception reaches the caller.
        if (method == null) {
            ReflectionLog.log.info("failed finding field access method for " +
                        field.getName() +
                        " in class: " +
                        field.getDeclaringClass().getName());
            throw new IllegalStateException("failed finding field access method for " +
                                            field.getName() +
                                            " in class: " +
                                            field.getDeclaringClass().getName());
        }
        return method;
    }

    @Override
    public boolean getBoolean(Object target) throws IllegalArgumentException {
        // Typed getters read the boxed value through get. The TypedFieldAccessor chosen for the
        // field's type then converts it or rejects the conversion.
        return TypedFieldAccessor.forField(field).getBoolean(() -> get(target));
    }

    @Override
    public byte getByte(Object target) throws IllegalArgumentException {
        return TypedFieldAccessor.forField(field).getByte(() -> get(target));
    }

    @Override
    public char getChar(Object target) throws IllegalArgumentException {
        return TypedFieldAccessor.forField(field).getChar(() -> get(target));
    }

    @Override
    public short getShort(Object target) throws IllegalArgumentException {
        return TypedFieldAccessor.forField(field).getShort(() -> get(target));
    }

    @Override
    public int getInt(Object target) throws IllegalArgumentException {
        return TypedFieldAccessor.forField(field).getInt(() -> get(target));
    }

    @Override
    public long getLong(Object target) throws IllegalArgumentException {
        return TypedFieldAccessor.forField(field).getLong(() -> get(target));
    }

    @Override
    public float getFloat(Object target) throws IllegalArgumentException {
        return TypedFieldAccessor.forField(field).getFloat(() -> get(target));
    }

    @Override
    public double getDouble(Object target) throws IllegalArgumentException {
        return TypedFieldAccessor.forField(field).getDouble(() -> get(target));
    }

    /**
     * Typed setters ask the TypedFieldAccessor for the field's type for an Object to pass to set.
     * The base version throws IllegalArgumentException instead, so set is never reached.
     */
    @Override
    public void setBoolean(Object object,
                           boolean value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectBoolean(value));
    }

    @Override
    public void setByte(Object object,
                        byte value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectByte(value));
    }

    @Override
    public void setChar(Object object,
                        char value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectChar(value));
    }

    @Override
    public void setShort(Object object,
                         short value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectShort(value));
    }

    @Override
    public void setInt(Object object,
                       int value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectInt(value));
    }

    @Override
    public void setLong(Object object,
                        long value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectLong(value));
    }

    @Override
    public void setFloat(Object object,
                         float value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectFloat(value));
    }

    @Override
    public void setDouble(Object object,
                          double value) throws IllegalArgumentException, IllegalAccessException {
        set(object, TypedFieldAccessor.forField(field).rejectDouble(value));
    }
}
