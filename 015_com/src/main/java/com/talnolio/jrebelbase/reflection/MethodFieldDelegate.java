/*
 * Reads and writes a field by reflectively invoking a static getter that takes the owner and a
 * static setter that takes the owner and the value. Arguments first pass through CastConverter
 * when the classes involved belong to a reload module. Exceptions thrown inside the methods are
 * unwrapped.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.facade.CastConverter;
import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class MethodFieldDelegate implements FieldDelegate {

    final Method read;
    final Method write;
    final boolean readNeedsConversion;
    final boolean writeNeedsConversion;
    
    MethodFieldDelegate(Method read, Method write) {
        this.read = read;
        this.write = write;
        
        // Target conversion is on when the getter's declaring class is registered with a module.
        // Value conversion is on when the getter's return type is registered.
        this.readNeedsConversion = ModuleRegistry.getModuleForClass(read.getDeclaringClass()) != null;
        this.writeNeedsConversion = ModuleRegistry.getModuleForClass(read.getReturnType()) != null;
    }

    public void write(Object target, Object value) throws IllegalArgumentException, IllegalAccessException {
        try {
            if (readNeedsConversion) {
                target = CastConverter.convertArgument(target, write.getDeclaringClass());
            }
            if (writeNeedsConversion) {
                value = CastConverter.convertArgument(value, read.getReturnType());
            }
            // The receiver is null, so both methods have to be static; the owner object is passed
            // as the first argument.
            write.invoke(null, target, value);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof IllegalArgumentException)
                throw (IllegalArgumentException)t;
            if (t instanceof IllegalAccessException)
                throw (IllegalAccessException)t;
            
            // Any other cause is wrapped unchecked. An IllegalAccessException from invoke itself
            // is not caught and reaches the caller as declared.
            throw new RuntimeException(t);
        }
    }

    public Object read(Object target) throws IllegalArgumentException {
        try {
            if (readNeedsConversion) {
                target = CastConverter.convertArgument(target, read.getDeclaringClass());
            }
            return read.invoke(null, target);
        } catch (IllegalAccessException e) {
            // read does not declare IllegalAccessException, so here a failed access is wrapped
            // instead of rethrown.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof IllegalArgumentException)
                throw (IllegalArgumentException)t;
            
            throw new RuntimeException(t);
        }
    }
    

}
