/*
 * Reads and writes fields through platform unsafe field accessors created with access checks
 * overridden, and clears their final and read-only flags so final fields accept writes. The static
 * initializer resolves the factory method and the two flag fields through the bootstrap loader
 * without initializing those classes. Any failure there makes this class fail to initialize.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.RebelLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import sun.reflect.FieldAccessor;
import sun.reflect.MethodAccessor;
import sun.reflect.ReflectionFactory;

public class UnsafeFieldSupport {
    
	private static final MethodAccessor factoryMethod;
	private static final FieldAccessor finalFlagSetter;
	private static final FieldAccessor readOnlyFlagSetter;
	
	static {
		try {
			Class<?> cl = Class.forName("sun.reflect.UnsafeFieldAccessorFactory", false, null);
			Method m = cl.getDeclaredMethod("newFieldAccessor", new Class<?>[] { Field.class, boolean.class });	
			factoryMethod = ReflectionFactory.getReflectionFactory().newMethodAccessor(m);
			
			Class<?> finalImpl = Class.forName("sun.reflect.UnsafeFieldAccessorImpl", false, null);
			finalFlagSetter = createAccessor(findField(finalImpl, "isFinal"));
			
			Class<?> roImpl = Class.forName("sun.reflect.UnsafeQualifiedStaticFieldAccessorImpl", false, null);
			readOnlyFlagSetter = createAccessor(findField(roImpl, "isReadOnly"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException, SecurityException {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static FieldAccessor createAccessor(Field field) {
		try {
			// A new accessor is created on every call, with override set to true.
			return (FieldAccessor)factoryMethod.invoke(null, new Object[] { field, true });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object readField(Field field, Object obj) {
		FieldAccessor accessor = createAccessor(field);
		return accessor.get(obj);
	}
	
	public static void writeField(Field field, Object obj, Object value) {
		int mods = field.getModifiers();
		FieldAccessor accessor = createAccessor(field);
		try {
			// clear the accessor's final/read-only flags so final fields can be written
			if (Modifier.isFinal(mods)) {
				finalFlagSetter.setBoolean(accessor, false);
				if (Modifier.isStatic(mods)) {
					readOnlyFlagSetter.setBoolean(accessor, false);
				}
			}
			// A failure here is logged to the Core logger and swallowed, so callers cannot tell
			// that the write did not happen.
			accessor.set(obj, value);
		} catch (IllegalAccessException e) {
			RebelLogger.getInstance("Core").errorEcho(e);
		}
	}

	/**
	 * Calling it runs the static initializer, so the platform lookups happen, or fail, at a point
	 * the caller chooses.
	 */
	public static void ensureLoaded() {
		// Does nothing.
	}
	
}
