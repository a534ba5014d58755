/*
 * Sets an instance or static field, looked up by name on a given class, through FieldAccessors.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.Logger2;
import com.talnolio.jrebelbase.reflection.FieldAccessors;

import java.lang.reflect.Field;

/**
 * Writes fields by name through FieldAccessors. Any Throwable, a missing field included, is
 * logged to "FinalFields" and not rethrown.
 */
public class FinalFieldSetter {

    /**
     * The field is looked up on clazz, not on object.getClass(), so the caller chooses which class
     * declares fieldName.
     */
    public static void setField(Object object, Object value, Class<?> clazz, String fieldName) {
        try {
            Field field = SecureReflection.findField(clazz, fieldName);
            FieldAccessors.setFieldValue(field, object, value);
        } catch (Throwable t) {
            // The logger is looked up again on each failure, and the caller gets no signal that
            // the write did not happen.
            Logger2.getLogger("FinalFields").error(t);
        }
    }

    /**
     * Writes with a null target, as reflection does for static fields.
     */
    public static void setStaticField(Object value, Class<?> clazz, String fieldName) {
        try {
            Field field = SecureReflection.findField(clazz, fieldName);
            FieldAccessors.setFieldValue(field, null, value);
        } catch (Throwable t) {
            Logger2.getLogger("FinalFields").error(t);
        }
    }
}
