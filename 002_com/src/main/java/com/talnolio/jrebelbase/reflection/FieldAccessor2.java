/*
 * Decides once how a reflective field read or write is carried out, then forwards every typed get
 * and set to that choice. resolveAccessor picks one FieldAccess2: plain access for fields named
 * with the "_jr$" prefix or declared in java.lang.reflect, FinalFieldAccess for final fields
 * outside Tagged and non-lambda classes, and otherwise a MethodFieldAccess that calls accessor
 * methods on the declaring class. The result is kept in the accessor field and reused. The one
 * exception is before VmBooted.booted is set, when a fresh plain accessor is returned on each
 * call.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.LambdaFacade;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldAccessor2 extends AbstractFieldAccessor {

    /**
     * The chosen accessor, null until resolveAccessor first stores one. Once set, it serves both
     * reads and writes.
     */
    private FieldAccess2 accessor;

    public FieldAccessor2(Field field, boolean strict) {
        super(field, strict);
    }

    /**
     * The getter flag matters only when a MethodFieldAccess is built, because it tells that object
     * which direction's method to look up at once. A cached accessor is returned whatever the flag
     * says.
     */
    private FieldAccess2 resolveAccessor(boolean getter) {
        if (accessor == null) {
            // The checks run in this order. So a final field named with the _jr$ prefix gets plain
            // access, not FinalFieldAccess.
            if (field.getName().startsWith("_jr$")) {
                accessor = FieldAccessors.createAccessor(field, strict);
            }
            else if (field.getDeclaringClass().getName().startsWith("java.lang.reflect")) {
                accessor = FieldAccessors.createAccessor(field, strict);
            }
            else if (Modifier.isFinal(field.getModifiers()) && isOutsideJRebel() && !LambdaFacade.isLambdaClass(field.getDeclaringClass())) {
                accessor = new FinalFieldAccess(field, strict);
            }

            if (accessor == null) {
                // before the VM has booted, use plain field access without caching it
                if (!VmBooted.booted) {
                    // This accessor is returned without being stored. The first call after boot
                    // therefore re-runs the selection and can still settle on MethodFieldAccess.
                    return FieldAccessors.createAccessor(field, strict);
                }
                else {
                    try {
                        // The constructor looks up the accessor method at once and throws
                        // IllegalStateException when the method is missing. The catch below turns
                        // that into plain field access.
                        accessor = new MethodFieldAccess(field, strict, getter);
                    }
                    catch (IllegalStateException e) {
                        // no field access method found, fall back to plain field access
                        accessor = FieldAccessors.createAccessor(field, strict);
                    }
                }
            }
        }
        return accessor;
    }

    private boolean isOutsideJRebel() {
        // false for fields declared by classes implementing Tagged
        return !Tagged.class.isAssignableFrom(field.getDeclaringClass());
    }

    @Override
    protected void setField(Object target, Class<?> type, Object value) throws IllegalArgumentException, IllegalAccessException {
        // Writers pass false, so a newly built MethodFieldAccess looks up the set method first.
        // The type argument is not used here.
        resolveAccessor(false).set(target, value);
    }

    @Override
    public final void setBoolean(Object target, boolean value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setBoolean(target, value);
    }

    @Override
    public final void setByte(Object target, byte value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setByte(target, value);

    }

    @Override
    public final void setChar(Object target, char value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setChar(target, value);
    }

    @Override
    public final void setShort(Object target, short value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setShort(target, value);
    }

    @Override
    public final void setInt(Object target, int value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setInt(target, value);
    }

    @Override
    public final void setLong(Object target, long value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setLong(target, value);
    }

    @Override
    public final void setFloat(Object target, float value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setFloat(target, value);
    }

    @Override
    public final void setDouble(Object target, double value) throws IllegalArgumentException, IllegalAccessException {
        resolveAccessor(false).setDouble(target, value);
    }

    @Override
    protected Object getField(Object target) throws IllegalArgumentException {
        // Readers pass true, so a newly built MethodFieldAccess looks up the get method first.
        return resolveAccessor(true).get(target);
    }

    @Override
    public final boolean getBoolean(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getBoolean(target);
    }

    @Override
    public final byte getByte(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getByte(target);
    }

    @Override
    public final char getChar(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getChar(target);
    }

    @Override
    public final short getShort(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getShort(target);
    }

    @Override
    public final int getInt(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getInt(target);
    }

    @Override
    public final long getLong(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getLong(target);
    }

    @Override
    public final float getFloat(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getFloat(target);
    }

    @Override
    public final double getDouble(Object target) throws IllegalArgumentException {
        return resolveAccessor(true).getDouble(target);
    }
}
