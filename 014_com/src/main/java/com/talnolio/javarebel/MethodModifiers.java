package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Computes reflective method modifiers, adding SYNCHRONIZED for methods
 * marked with {@link SynchronizedMarker}.
 */
public class MethodModifiers {
	// Marks modifiers that were already processed
    public static final int ACC_SYNC_VISITED = 0x40000000;

    /**
     * 0x40000000 lies outside the standard modifier bits. The result keeps it set, so passing it
     * back skips the scan. Before boot, modifiers come back untouched and unflagged.
     */
    public static int getMethodModifiers(int modifiers, Method method) {
    	if ((modifiers & ACC_SYNC_VISITED) == 0 && BootState.booted) {
    		modifiers = modifiers | ACC_SYNC_VISITED;
    		Annotation[] annotations = method.getDeclaredAnnotations();
    		for (Annotation annotation : annotations) {
    			if (annotation.annotationType() == SynchronizedMarker.class) {
    				return modifiers | java.lang.reflect.Modifier.SYNCHRONIZED;
    			}
    		}
    	}
    	return modifiers;
    }

}
