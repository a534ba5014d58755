/*
 * Creates instances of reloaded classes and carries state from an old instance to its replacement.
 * newInstance makes sure a class is initialized once per module, then allocates it. createInstance
 * picks lambda or ordinary handling, fixes enum name and ordinal, and shares instance state
 * between the old and new objects. createNewInstance and createInstanceWithInit wrap it with
 * origin-pointer updates and initializers. prepareLambda builds a lambda class through the
 * metafactory, and the toClass helpers turn type descriptors into Class objects through a given
 * loader.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

public final class InstanceCreator {
	final static CoreLogger log = CoreLogger.getInstance("InstanceFactory");

	
	/**
	 * Enum's name and ordinal fields, resolved once; if either is missing, class initialization
	 * fails with IllegalStateException.
	 */
	private static final Field enumNameField;
	private static final Field enumOrdinalField;

	private static Field getEnumNameField() {
		try {
			return Enum.class.getDeclaredField("name");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field getEnumOrdinalField() {
		try {
			return Enum.class.getDeclaredField("ordinal");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static {
		enumNameField = getEnumNameField();
		enumOrdinalField = getEnumOrdinalField();
	}

	/**
	 * The empty body only forces class initialization, which runs the static block above.
	 */
	public static void preload() {
	}

	public static Reloadable newInstance(Class<?> name) throws InstantiationException {
		if (name == null)
			throw new IllegalArgumentException("class may not be null");

		Module jm = GetDefiningClass.getDefiningReloadModule(name);
		// getWeakClass serves as a done marker: the initializer is forced only the first time the
		// module sees the class, and cacheWeakClass records it. A failing initializer is logged
		// and rethrown as RuntimeException.
		if (jm.getWeakClass(name.getName()) == null) {
			try {
				ResourceInit.UNSAFE.ensureClassInitialized(name);
				jm.cacheWeakClass(name);
			} catch (Throwable e) {
				log.error("caught error from class initializer " + name.getName(), e);
				throw new RuntimeException("failed to ensure class initialized: '" + name.getName() + "'");
			}
		}

		// The result is cast to Reloadable, so a class of any other type fails here with
		// ClassCastException.
		return (Reloadable) ResourceInit.UNSAFE.allocateInstance(name);
	}

	private static Reloadable createInstance(Reloadable original, Module targetModule, Class<?> resolvedTarget) {
		// Lambda objects, flagged by _jr$iLam, take a separate path that copies captured fields by
		// name.
		if (original._jr$iLam()) {
			return createLambdaInstance(original, targetModule);
		} else {
			Reloadable instance = original;
			try {
				if (resolvedTarget == null) {
					log.info("Failed to created new instance of " + original.getClass() + ", class not found in target namespace (" + targetModule + ").");
					return null;
				}
				instance = newInstance(resolvedTarget);
				// For an enum constant the target module is asked for an existing counterpart
				// first; only when none is found does the new object get the old name and ordinal
				// -1.
				if ((Object) original instanceof Enum<?>) {
					Reloadable mapResult = targetModule.lookupTarget(original, false, false);
					if (mapResult != null) {
						return mapResult;
					} else {
						FieldAccessor2.setValue(enumNameField, instance, ((Enum<?>) (Object) original).name());
						FieldAccessor2.setValue(enumOrdinalField, instance, -1);
					}
				}
				InstanceState state = InstanceState.share(original, instance);
				// In a frozen module the new instance becomes the field origin only when that
				// module is still the latest for the original's class.
				if (targetModule.isFrozen()) {
					Class<?> oClass = original.getClass();
					Module latestModule = targetModule.getContainer().getLatestFor(oClass);
					if (latestModule == targetModule) {
						state.setFieldOrigin(instance);
					}
				}
				return instance;
			} catch (Throwable t) {
				// Any failure is logged, and the method falls through to return null.
				log.errorEcho("error creating instance " + original.getClass().getName(), t);
			}
		}
		return null;
	}
	
	/**
	 * Builds the lambda class and looks up its method once per entry. Once entry.samMethod is set,
	 * further calls return at once. Errors are logged and leave samMethod null.
	 */
	public static void prepareLambda(Class<?> owner, LambdaEntry entry) {
		if (entry == null)
			return;
		
		// Locking the entry makes a second caller wait for the first one rather than build the
		// class twice.
		synchronized (entry) {
			if (entry.samMethod != null)
				return;
			
			try {
				// skipCheck stays true for the whole build and is reset in finally, even when the
				// build fails.
				ConflictException.skipCheck.set(true);
				ClassLoader cl = owner.getClassLoader();
				
				// The metafactory step runs only when neither class field is set; otherwise the
				// existing class is reused and only the method lookup below runs.
				if (entry.lambdaClass == null && entry.targetClass == null) {
					String interfaceName = entry.samMethodName;
					String interfaceMethodType = entry.invokedTypeDesc;
					MethodHandles.Lookup caller = LambdaSupport2.implLookup.in(owner);
					MethodHandle implMethod = null;
					
					Class<?> targetClass = Class.forName(entry.implMethod.getOwner().replace('/', '.'), false, cl);
				    switch (entry.implMethod.getTag()) {
				        case 5: case 9:
				        	implMethod = caller.findVirtual(targetClass, entry.implMethod.getName(), toMethodType(TypeDescriptor.getMethodType(entry.implMethod.getDesc()), cl) );
				        	break;   // virtual or interface
				        case 6:
				        	implMethod = caller.findStatic(targetClass, entry.implMethod.getName(), toMethodType(TypeDescriptor.getMethodType(entry.implMethod.getDesc()), cl) );
				        	break;  // static
				        case 7:
				        	implMethod = caller.findSpecial(targetClass, entry.implMethod.getName(), toMethodType(TypeDescriptor.getMethodType(entry.implMethod.getDesc()), cl), targetClass);
				        	break;  // special
				        case 8:
				        	implMethod = caller.findConstructor(targetClass, toMethodType(TypeDescriptor.getMethodType(entry.implMethod.getDesc()), cl) ); // New instance creation
				        	break;
				    } 
					// The metafactory is invoked reflectively. This code then expects
					// entry.lambdaClass to hold the created class, and moves it to
					// targetClass.
					ReflectionForwarder.methodInvokeDirect(LambdaSupport2.metafactoryMethod, null, new Object[] {caller, interfaceName, toMethodType(TypeDescriptor.getMethodType(interfaceMethodType), cl), toMethodType(entry.samMethodType, cl), implMethod, toMethodType(entry.instantiatedMethodType, cl)});
					entry.targetClass = entry.lambdaClass;
					entry.lambdaClass = null;
				}

				// The functional interface is the return type of the invoked descriptor, and
				// samMethod is looked up on it by name and samMethodType's argument types.
				Class<?> lambdaClass = toClass(TypeDescriptor.getReturnType(entry.invokedTypeDesc), cl);
				Class<?>[] argumentTypes = toClasses(entry.samMethodType.getArgumentTypes(), cl);
				entry.samMethod = lambdaClass.getDeclaredMethod(entry.samMethodName, argumentTypes);
			} catch (Throwable e) {
				log.info("Error while craeteing lambda " + owner.getName(), e);
			} finally {
				ConflictException.skipCheck.set(false);
			}
		}
	}

	
	private static Reloadable createLambdaInstance(Reloadable original, Module targetModule) {
		Class<?> ownerClass = original.getClass();
		Class<?> resolved = ReloadRegistry.resolveClass(ownerClass);
		// The entry is found for the old lambda class within its resolved owner, then matched
		// against the lambdas of the owner as mapped into the target module.
		LambdaEntry entry = LambdaRegistry.forClass(resolved).getLambdas().findByClass(ownerClass);
		
		Class<?> targetClass = targetModule.mapClass(resolved);
		entry = LambdaRegistry.forClass(targetClass).getLambdas().findBestMatch(entry);
		prepareLambda(targetClass, entry);
		// If preparation failed, samMethod is still null and no instance is created.
		if (entry.samMethod != null) {
			// Uses lambdaClass while it is set, or else the targetClass that prepareLambda moved
			// it to.
			Class<?> lambdaClass = entry.lambdaClass != null ? entry.lambdaClass : entry.targetClass;
			try {
				Reloadable instance = newInstance(lambdaClass);
				
				// Fields are paired by name, and each value is converted for the target class; a
				// field missing from the new class is logged and skipped without stopping the
				// copy.
				for (Field field : original.getClass().getDeclaredFields()) {
					try {
						Field field1 = instance.getClass().getDeclaredField(field.getName());
						field.setAccessible(true);
						field1.setAccessible(true);
						field1.set(instance, ObjectConverter.convertArgument(field.get(original), targetClass));
					} catch (Exception e) {
						log.info("Error while transfering lambda state " + original.getClass().getName(), e);
					}
				}

				return instance;
			} catch (Exception t) {
				log.errorEcho("error creating instance " + original.getClass().getName(), t);
			}
		}
		return null;
	}

	public static Reloadable createNewInstance(Reloadable template, Module targetModule, Class<?> resolvedTarget) {
		try {
			Reloadable newInstance = createInstance(template, targetModule, resolvedTarget);
			if (newInstance != null) {
				// The origin's current-instance pointer moves to the new object, and the object it
				// held before is unregistered from its defining module.
				Reloadable vObject = template._jr$gOrg()._jr$gICu();
				template._jr$gOrg()._jr$sICu(newInstance);
				
				if (vObject != null) {
					Module module = ReloadRegistry.getDefiningModuleOf(vObject);
					module.unregister(vObject);
				}

				try {
					// Field initializers run for the new class and its supertypes, then _jr$init;
					// failures are logged only when trace is on and do not undo the pointer
					// switch.
					ClassDefiner2.runInit(newInstance, CollectionUtil.supertypesOf(newInstance.getClass()));
					newInstance._jr$init();
				} catch (Exception e) {
					if (log.isTraceEnabled()) {
						log.errorEcho("error when running new field initialization for " + newInstance, e);
					}
				}
			}
			
			return newInstance;
		} catch (Throwable t) {
			if (log.isTraceEnabled())
				log.error("createNewInstance", t);
			
			return null;
		}
	}
	
	public static Reloadable createInstanceWithInit(Reloadable original, Module targetModule, boolean runInitializers, Class<?> resolvedTarget) {
		Reloadable instance = createInstance(original, targetModule, resolvedTarget);
		if (instance != null) {
			// If the origin has no current instance yet, both the origin and the new instance are
			// pointed at the origin.
			if (original._jr$gOrg()._jr$gICu() == null) {
				Reloadable origin = original._jr$gOrg();
				origin._jr$sICu(origin);
				instance._jr$sICu(origin);
			}
			// Initializers run only on request; the pointer setup above happens either way.
			if (runInitializers) {
				instance._jr$init();
			}
		}
		return instance;
	}
	
	
	/**
	 * Each argument and the return type go through the same loader; for example, a sort 5 argument
	 * and a sort 0 return give methodType(void.class, int.class).
	 */
	private static MethodType toMethodType(TypeDescriptor td, ClassLoader cl) throws Exception {
		TypeDescriptor[] paramTypes = td.getArgumentTypes();
		Class<?>[] parameters = new Class[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			parameters[i] = toClass(paramTypes[i], cl);
		}
		
		return MethodType.methodType(toClass(td.getReturnType(), cl), parameters);
	}
	
	private static Class<?>[] toClasses(TypeDescriptor[] types, ClassLoader cl) throws Exception {
		Class<?>[] parameters = new Class[types.length];
		for (int i = 0; i < types.length; i++) {
			parameters[i] = toClass(types[i], cl);
		}
		return parameters;
	}
	
	private static Class<?> toClass(TypeDescriptor td, ClassLoader cl) throws Exception {
		// Sorts 0 to 8 map to void and the primitive classes; sort 9 loads by descriptor with
		// slashes turned into dots, sort 10 by class name, both without initializing; any other
		// sort throws.
		switch (td.getSort()) {
		case 0:
			return Void.TYPE;
		case 1:
			return Boolean.TYPE;
		case 2:
			return Character.TYPE;
		case 3:
			return Byte.TYPE;
		case 4:
			return Short.TYPE;
		case 5:
			return Integer.TYPE;
		case 6:
			return Float.TYPE;
		case 7:
			return Long.TYPE;
		case 8:
			return Double.TYPE;
		case 9:
			return Class.forName(td.getDescriptor().replace('/', '.'), false, cl);
		case 10:
			return Class.forName(td.getClassName(), false, cl);
		default:
			throw new RuntimeException("Not implemented yet");
		}
	}
}
