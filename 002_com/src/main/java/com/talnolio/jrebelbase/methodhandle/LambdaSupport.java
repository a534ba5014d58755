/*
 * Rebuilds lambdas of reloadable classes. parseBootstrap reads marker interfaces and bridges from
 * altMetafactory static arguments into BootstrapArgs. registerLambda holds the LambdaInfo's lock
 * while it finds the implementation method handle by its reference kind and runs the metafactory
 * through createCallSite as the facade remembers the LambdaInfo. It then looks up the SAM method
 * and links the metas of the lambda class and its implementation class. Failures are logged, and
 * are rethrown only when test hacks are enabled.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.ClassUtil;
import com.talnolio.javarebel.Handle;
import com.talnolio.javarebel.Opcodes;
import com.talnolio.javarebel.PluginConfig;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.facade.LambdaFacade;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.meta.MethodHandleMeta;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Re-creates lambdas of reloadable classes and links lambda classes to their implementation. */
public final class LambdaSupport {
	private static final Logger2 logger = Logger2.getLogger("LambdaHelper");
	
	/**
	 * Without markers or bridges the plain metafactory is used. Otherwise the altMetafactory list
	 * is samMethodType, implMethod, instantiatedMethodType and flags, then a count and entries for
	 * each present group; e.g. a lone Serializable marker gives [sam, impl, inst,
	 * FLAG_SERIALIZABLE|FLAG_MARKERS, 1, Serializable.class].
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String samMethodName, MethodType invokedType, MethodType samMethodType, MethodHandle implMethod, MethodType instantiatedMethodType, TypeDescriptor[] markers, TypeDescriptor[] bridges) throws ClassNotFoundException, LambdaConversionException {
		if (markers.length == 0 && bridges.length == 0) {
			return LambdaMetafactory.metafactory(lookup, samMethodName, invokedType, samMethodType, implMethod, instantiatedMethodType);
		}
		ClassLoader loader = lookup.lookupClass().getClassLoader();
		List<Object> args = new ArrayList<Object>();
		int flags = 0;
		args.add(samMethodType);
		args.add(implMethod);
		args.add(instantiatedMethodType);
		// Placeholder: the flags are known only after the loops, and are written back into this
		// slot.
		args.add(flags);
		if (markers.length != 0) {
			args.add(Integer.valueOf(markers.length));
			for (TypeDescriptor marker : markers) {
				Class<?> markerClass = ClassUtil.toClass(marker, loader);
				args.add(markerClass);
				if (markerClass == Serializable.class) {
					flags |= LambdaMetafactory.FLAG_SERIALIZABLE;
				}
			}
			flags |= LambdaMetafactory.FLAG_MARKERS;
		}
		if (bridges.length != 0) {
			args.add(Integer.valueOf(bridges.length));
			for (TypeDescriptor bridge : bridges) {
				args.add(toMethodType(bridge, loader));
			}
			flags |= LambdaMetafactory.FLAG_BRIDGES;
		}
		args.set(3, Integer.valueOf(flags));
		return LambdaMetafactory.altMetafactory(lookup, samMethodName, invokedType, args.toArray());
	}
	
	/** 
	 * Resolves the lambda's method in the owner class, creating the implementation first when needed,
	 * and links the lambda class meta to the implementation class.
	 */
	public static void registerLambda(Class<?> clazz, Class<?> owner, LambdaInfo bound) {
		if (bound == null) {
			return;
		}
		
		// Locking on bound serializes registrations of the same lambda; a later caller that sees
		// lambdaMethod set only links the metas.
		synchronized (bound) {
			if (bound.lambdaMethod != null) {
				linkMeta(clazz, bound.getImplementationClass());
				return;
			}
			
			try {
				ClassLoader loader = owner.getClassLoader();
				// The call site result is not kept: it is built while bound is remembered by the
				// facade, and the implementation class is afterwards read from bound.
				if (bound.getImplementationClass() == null) {
					MethodHandles.Lookup lookup = LookupFactory.forClassDirect(owner);
					MethodHandle callback = null;
					// The internal owner name with slashes becomes a binary name, and the class is
					// loaded without being initialized.
					Class<?> implOwner = Class.forName(bound.implMethod.getOwner().replace('/', '.'), false, loader);
					// method handle reference kinds of the JVM specification
					switch (bound.implMethod.getTag()) {
						case Opcodes.H_INVOKEVIRTUAL:
						case Opcodes.H_INVOKEINTERFACE: callback = lookup.findVirtual(implOwner, bound.implMethod.getName(), toMethodType(TypeDescriptor.getMethodType(bound.implMethod.getDesc()), loader)); break;
						case Opcodes.H_INVOKESTATIC: callback = lookup.findStatic(implOwner, bound.implMethod.getName(), toMethodType(TypeDescriptor.getMethodType(bound.implMethod.getDesc()), loader)); break;
						case Opcodes.H_INVOKESPECIAL: callback = lookup.findSpecial(implOwner, bound.implMethod.getName(), toMethodType(TypeDescriptor.getMethodType(bound.implMethod.getDesc()), loader), implOwner); break;
						case Opcodes.H_NEWINVOKESPECIAL: callback = lookup.findConstructor(implOwner, toMethodType(TypeDescriptor.getMethodType(bound.implMethod.getDesc()), loader)); break;
					}
					
					com.talnolio.jrebelbase.facade.LambdaSupport.rememberLambdaInfo(bound);
					try {
						createCallSite(lookup, 
								bound.samMethodName, 
								toMethodType(TypeDescriptor.getMethodType(bound.invokedTypeDesc), loader), 
								toMethodType(bound.samMethodType, loader), 
								callback, 
								toMethodType(bound.instantiatedMethodType, loader),
								bound.markers,
								bound.bridges);
					}
					finally {
						com.talnolio.jrebelbase.facade.LambdaSupport.clearLambdaInfo();
					}
				}

				// The SAM method is looked up on the invoked type's return type, the functional
				// interface, with the SAM argument types; NoSuchMethodException lands in the catch
				// below.
				Class<?> returnType = ClassUtil.toClass(TypeDescriptor.getReturnType(bound.invokedTypeDesc), loader);
				Class<?>[] paramTypes = ClassUtil.toClasses(bound.samMethodType.getArgumentTypes(), loader);
				bound.lambdaMethod = returnType.getMethod(bound.samMethodName, paramTypes);
				linkMeta(clazz, bound.getImplementationClass());
			} catch (Throwable t) {
				// On any failure lambdaMethod stays null, so a later call tries again; with test
				// hacks enabled the error propagates.
				logger.info("Error while creating lambda " + owner.getName() + ": " + t, t);
				if (PluginConfig.isEnableTestHacks()) {
					throw new RuntimeException(t);
				}
			}
		}
	}
	
	/**
	 * The implementation's meta takes the lambda meta's latest meta, and the lambda meta's target
	 * becomes the implementation's resolved target; both classes need a MethodHandleMeta or
	 * asMethodHandle throws ClassCastException.
	 */
	private static void linkMeta(Class<?> lambda, Class<?> owner) {
		MethodHandleMeta ownerMeta = ClassMeta.asMethodHandle(owner);
		MethodHandleMeta lambdaMeta = ClassMeta.asMethodHandle(lambda);
		ownerMeta.linkTo(lambdaMeta);
	}
	
	private static MethodType toMethodType(TypeDescriptor mth, ClassLoader loader) throws ClassNotFoundException {
		Class<?>[] params = ClassUtil.toClasses(mth.getArgumentTypes(), loader);
		return MethodType.methodType(ClassUtil.toClass(mth.getReturnType(), loader), params);
	}
	
	private static final TypeDescriptor[] EMPTY_MARKERS = new TypeDescriptor[0];
	private static final TypeDescriptor[] EMPTY_BRIDGES = new TypeDescriptor[0];
	private static final TypeDescriptor SERIALIZABLE_TYPE = TypeDescriptor.getType(Serializable.class);
	
	/**
	 * Static arguments from index 3 on are read only for altMetafactory: the flags, then a count
	 * and descriptors for markers, then the same for bridges. E.g. flags MARKERS|SERIALIZABLE with
	 * count 1 and a Runnable descriptor yield markers [Runnable, Serializable]. Serializable is
	 * appended only when its flag is set and it is not already listed. Other bootstraps get empty
	 * arrays.
	 */
	public static BootstrapArgs parseBootstrap(Handle bootstrap, Object[] args) {
		TypeDescriptor[] markers = EMPTY_MARKERS;
		TypeDescriptor[] bridges = EMPTY_BRIDGES;
		int argcnt = 3;
		if (bootstrap.getName().equals("altMetafactory")) {
			int flags = ((Integer)args[argcnt++]).intValue();
			if ((flags & LambdaMetafactory.FLAG_MARKERS) != 0) {
				int cnt = ((Integer)args[argcnt++]).intValue();
				markers = Arrays.copyOfRange(args, argcnt, argcnt+cnt, TypeDescriptor[].class);
				argcnt += cnt;
			}
			if ((flags & LambdaMetafactory.FLAG_BRIDGES) != 0) {
				int cnt = ((Integer)args[argcnt++]).intValue();
				bridges = Arrays.copyOfRange(args, argcnt, argcnt+cnt, TypeDescriptor[].class);
			}
			if ((flags & LambdaMetafactory.FLAG_SERIALIZABLE) != 0
					&& !Arrays.asList(markers).contains(SERIALIZABLE_TYPE)) {
				markers = Arrays.copyOf(markers, markers.length + 1);
				markers[markers.length - 1] = SERIALIZABLE_TYPE;
			}
		}
		
		return new BootstrapArgs(markers, bridges); 
		
	}
}
