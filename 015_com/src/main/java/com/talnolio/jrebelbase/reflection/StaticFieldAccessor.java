/*
 * Accesses a static field through UnsafeFieldSupport, after first pointing the field at the
 * current version of its declaring class through ReloadVersions. Writes to final fields are
 * refused before any refresh. Written values are converted with CastConverter to the field type.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.facade.CastConverter;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class StaticFieldAccessor extends FieldAccessorBase {
    
    public StaticFieldAccessor(Field field) {
        super(field);
    }

    // switches to the field of the current class version, if it changed
    protected void refreshField() {
        // While ReloadState.beforeReload() holds, the field is left as it is.
        if (ReloadState.beforeReload())
            return;
        
        Class<?> baseClazz = field.getDeclaringClass();
        if (ReloadVersions.getCurrentClass(baseClazz) != baseClazz) {
            try {
                // Accessibility is carried over to the new Field. If the lookup fails, the
                // exception is ignored and the old field stays in use.
                boolean resetAccessibility = field.isAccessible();
                field = ReloadVersions.getCurrentClass(baseClazz).getDeclaredField(field.getName());
                if (resetAccessibility)
                    field.setAccessible(true);
            } catch (Exception e) { }
        }
    }
		
    protected Object readValue(Object target) throws IllegalArgumentException {
        refreshField();
        return UnsafeFieldSupport.readField(field, target);
    }

    protected void writeValue(Object target, Class<?> expectedType, Object value) throws IllegalArgumentException, IllegalAccessException {
        if (Modifier.isFinal(field.getModifiers()))
            throw new IllegalAccessException(String.format("Can not set %s to %s", field.toString(), 
                    value == null ? "null value" : ModuleRegistry.getUnversionedName(value.getClass())));
        
        refreshField();
        Object converted = CastConverter.convertArgument(value, field.getType());
        // A null target is passed because the field is static; the caller's target is not used.
        UnsafeFieldSupport.writeField(field, null, converted);
    }
    
}
