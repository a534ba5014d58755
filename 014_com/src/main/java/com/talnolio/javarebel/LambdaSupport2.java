/*
 * Resolves, once at class initialization, the JDK's internal IMPL_LOOKUP instance and the
 * metafactory method of LambdaMetafactory, which InstanceCreator.prepareLambda invokes
 * reflectively. If any step fails, the error is logged and both fields stay null.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class LambdaSupport2 {
    static final MethodHandles.Lookup implLookup;
    static final Method metafactoryMethod;
    static {
        MethodHandles.Lookup gotLookup = null;
        Method gotMetafactory = null;
		try {
			// IMPL_LOOKUP is a private static field of MethodHandles.Lookup, read reflectively
			// after setAccessible.
			Field implLookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
			implLookupField.setAccessible(true);
	        gotLookup = (MethodHandles.Lookup) implLookupField.get(null);
	        gotMetafactory = Class.forName("java.lang.invoke.LambdaMetafactory").getDeclaredMethod("metafactory", 
	        		MethodHandles.Lookup.class, // caller
	        		String.class,               // invokedName
	        		MethodType.class,           // invokedType
	        		MethodType.class,           // samMethodType
	        		MethodHandle.class,         // implMethod
	        		MethodType.class);          // instantiatedMethodType
		} catch (Throwable e) {
			InstanceCreator.log.error("Error while initializing Lambda support", e);
		}
        
        // Assigned after the try block so that each final field is set exactly once, to null on
        // failure.
        implLookup = gotLookup;
        metafactoryMethod = gotMetafactory;
	}
    
}
