/*
 * Serves reflective field access by delegating to a FieldDelegate picked on first use. Until
 * VmBooted.booted is set, each call gets a fresh direct delegate that is not kept. After boot, one
 * delegate is cached: generated static getter and setter methods when the declaring class has
 * both, and a direct platform accessor otherwise. Failures other than the two reflective exception
 * types fall back to UnsafeFieldSupport.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.ReloadInvocationRewriter;
import com.talnolio.jrebelbase.VmBooted;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import sun.reflect.ReflectionFactory;

public class ReflectionFieldAccessor extends FieldAccessorBase {

    /**
     * Shared with DirectFieldDelegate, which builds its platform accessors from it.
     */
    public static final ReflectionFactory reflectionFactory = ReflectionFactory.getReflectionFactory();
    
    /**
     * Null until the first call after boot; after that it stays fixed for the life of this
     * accessor.
     */
    private FieldDelegate delegate;
    private final boolean overrideAccess;

    public ReflectionFieldAccessor(Field field, boolean overrideAccess) {
        super(field);
        this.overrideAccess = overrideAccess;
    }

    private FieldDelegate getDelegate() {
        if (delegate == null) {
        		if (!VmBooted.booted) {
        			return new DirectFieldDelegate(field, overrideAccess);
        		} else if (field.getName().startsWith("_jr$")) {
                    delegate = new DirectFieldDelegate(field, overrideAccess);
                } else if (field.getDeclaringClass().getName().startsWith("java.lang.reflect")) {
                    delegate = new DirectFieldDelegate(field, overrideAccess);
                } else {
                    // use the generated accessor methods when the class provides both
                    Method read = findAccessMethod(true);
                    Method write = findAccessMethod(false);
                    
                    if (read != null && write != null) {
                        // Made accessible because the delegate invokes them reflectively, whatever
                        // their visibility.
                        read.setAccessible(true);
                        write.setAccessible(true);
                        delegate = new MethodFieldDelegate(read, write);
                    } else {
                        delegate = new DirectFieldDelegate(field, overrideAccess);
                    }
                }
        }
        
        return delegate;
    }

    private Method findAccessMethod(boolean get) {
        // Both methods use the name from ReloadInvocationRewriter.prefixFor. The owner parameter
        // is the declaring class for private fields and Object otherwise, so a private int field
        // of Foo needs (Foo) for the getter and (Foo, int) for the setter.
        String prefix = ReloadInvocationRewriter.prefixFor(field.getName(), get);
        
        Class<?> clazz = field.getDeclaringClass();
        Class<?> fieldClass = field.getType();
        
        Class<?> objectClass = Modifier.isPrivate(field.getModifiers()) ? clazz : Object.class;
        
        try {
            if (get) { 
                return clazz.getDeclaredMethod(prefix, objectClass);
            } else {
                return clazz.getDeclaredMethod(prefix, objectClass, fieldClass);
            }
        } catch (NoSuchMethodException e) {
            // A missing method is logged and null is returned, which makes getDelegate fall back
            // to direct access.
            ReflectionLog.log.info("failed finding field access method for " + field.getName() + " in class: " + field.getDeclaringClass().getName());
        }
        return null;
    }

    /**
     * IllegalArgumentException and IllegalAccessException reach the caller. Any other failure is
     * logged, and the field is then written through an unsafe-backed accessor.
     */
    protected void writeValue(Object target, Class<?> expectedType, Object value) throws IllegalArgumentException, IllegalAccessException {
        try {
            getDelegate().write(target, value);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (Throwable e) {
            ReflectionLog.log.error("failed setting field value for field " + field.getName() + " in class: " + field.getDeclaringClass().getName(), e);
            UnsafeFieldSupport.writeField(field, target, value);
        }
    }

    protected Object readValue(Object target) throws IllegalArgumentException {
        try {
            return getDelegate().read(target);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable e) {
        	// Unlike writeValue, this fallback read is not logged.
        	return UnsafeFieldSupport.readField(field, target);
        }
    }
    
}
