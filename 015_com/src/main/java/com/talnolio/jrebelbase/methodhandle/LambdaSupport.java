/*
 * Rebuilds lambda classes through java.lang.invoke.LambdaMetafactory. parseLambdaArgs reads marker
 * interfaces and bridges from a bootstrap's static arguments. Given a LambdaInfo, linkLambda
 * resolves the implementation method handle and runs the metafactory via createCallSite while the
 * info is registered in LambdaInfoHolder. It then looks up the functional interface method and
 * binds the given lambda class's meta to that of the info's lambda class. toMethodType,
 * toClassArray and toClass turn JavaType descriptions into classes through the caller's class
 * loader without initializing them.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.JavaType;
import com.talnolio.javarebel.JrLogger;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.Handle;
import com.talnolio.javarebel.RebelSettings;
import com.talnolio.jrebelbase.facade.LambdaInfoHolder;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LambdaSupport {

	private static final JrLogger LOG = JrLogger.getLogger("LambdaHelper");

	/**
	 * Uses the plain metafactory when there are no markers or bridges, otherwise altMetafactory
	 * with the argument list built below. Marker and bridge types are resolved through the
	 * caller's class loader.
	 */
	private static CallSite createCallSite(Lookup caller, String invokedName, MethodType invokedType,
			MethodType samMethodType, MethodHandle implMethod,
			MethodType instantiatedMethodType, JavaType[] markerInterfaces,
			JavaType[] bridges) throws ClassNotFoundException, LambdaConversionException {

		if (markerInterfaces.length == 0 && bridges.length == 0) {
			return LambdaMetafactory.metafactory(caller, invokedName, invokedType, samMethodType,
					implMethod, instantiatedMethodType);
		}

		ClassLoader cl = caller.lookupClass().getClassLoader();

		List<Object> args = new ArrayList<Object>();

		// Index 3 of args holds the flags. A placeholder is added first and replaced once markers
		// and bridges have been scanned, because those scans decide the final value.
		int flags = 0;
		args.add(samMethodType);
		args.add(implMethod);
		args.add(instantiatedMethodType);
		args.add(flags);
		if (markerInterfaces.length != 0) {
			args.add(markerInterfaces.length);
			for (JavaType markerInterface : markerInterfaces) {
				Class<?> c = toClass(markerInterface, cl);
				args.add(c);
				// A Serializable marker also turns on FLAG_SERIALIZABLE. This matches
				// parseLambdaArgs, which adds that marker whenever the flag is set.
				if (c == Serializable.class) {
					flags = flags | LambdaMetafactory.FLAG_SERIALIZABLE;
				}
			}
			flags = flags | LambdaMetafactory.FLAG_MARKERS;
		}
		if (bridges.length != 0) {
			args.add(bridges.length);
			for (JavaType javaType : bridges) {
				args.add(toMethodType(javaType, cl));
			}
			flags = flags | LambdaMetafactory.FLAG_BRIDGES;
		}

		// For one Serializable marker and no bridges, args ends as [sam, impl, instantiated,
		// FLAG_SERIALIZABLE | FLAG_MARKERS, 1, Serializable.class].
		args.set(3, flags);

		return LambdaMetafactory.altMetafactory(caller, invokedName, invokedType, args.toArray());
	}

	/**
	 * A null info is ignored. Locking on the info makes concurrent callers for the same lambda
	 * link it once; a later caller finds interfaceMethod set and only rebinds the meta. Any
	 * failure is logged and swallowed unless test hacks are enabled, leaving interfaceMethod null.
	 * ClassRedirect.resolveMeta treats that as a reason to fall back to loadCache.
	 */
	public static void linkLambda(Class<?> lambdaClass, Class<?> caller, LambdaInfo lmd) {
		if (lmd == null) {
			return;
		}
		synchronized (lmd) {

			if (lmd.interfaceMethod != null) {
				bindMeta(lambdaClass, lmd.getLambdaClass());
				return;
			}

			try {
				ClassLoader cl = caller.getClassLoader();

				// creates lambda class
				if (lmd.getLambdaClass() == null) {
					// The lookup is built for the caller. The implementation owner, an internal
					// name with slashes, is loaded as a binary name through the caller's loader
					// without being initialized.
					Lookup lookup = LookupFactory.newLookup(caller);
					// can be interface
					Class<?> callerClass = Class.forName(lmd.implMethod.getOwner()
							.replace('/', '.'), false, cl);
					MethodHandle implHandle = null;
					// reference kinds of the implementation method handle
					switch (lmd.implMethod.getTag()) {
						// Kinds 5 and 9 resolve through findVirtual, which also finds interface
						// methods; 6 resolves through findStatic. Kind 7 uses findSpecial with the
						// owner itself as the special caller, and 8 uses findConstructor. Each
						// kind takes its MethodType from the implementation descriptor.
						case 5:
						case 9:
							implHandle = lookup.findVirtual(callerClass, lmd.implMethod.getName(),
									toMethodType(JavaType.getMethodType((lmd.implMethod.getDesc())), cl));
							break;
						case 6:
							implHandle = lookup.findStatic(callerClass, lmd.implMethod.getName(),
									toMethodType(JavaType.getMethodType((lmd.implMethod.getDesc())), cl));
							break;

						case 7:
							implHandle = lookup.findSpecial(callerClass,
									lmd.implMethod.getName(),
									toMethodType(JavaType.getMethodType((lmd.implMethod.getDesc())),
											cl), callerClass);
							break;

						case 8:
							implHandle = lookup.findConstructor(
									callerClass,
									toMethodType(JavaType.getMethodType((lmd.implMethod.getDesc())),
											cl));
							break;
					}

					// The info stays registered in LambdaInfoHolder only while the metafactory
					// runs, and finally clears it even if creation throws. The returned call site
					// is not kept.
					LambdaInfoHolder.rememberLambdaInfo(lmd);

					try {
						createCallSite(lookup,
								lmd.methodName,
								toMethodType(JavaType.getMethodType(lmd.invokedDescriptor), cl),
								toMethodType(
										lmd.samMethodType,
										cl),
								implHandle,
								toMethodType(
										lmd.instantiatedMethodType,
										cl),
								lmd.markers, lmd.bridges);
					} finally {
						LambdaInfoHolder.clearLambdaInfo();
					}
				}

				// The functional interface is the return type of the invoked descriptor. Its
				// method is found by name and the sam parameter classes via getMethod, so only
				// public methods, inherited ones included, qualify.
				Class<?> interfaceClass = toClass(JavaType.getReturnTypeOf(lmd.invokedDescriptor), cl);
				Class<?>[] interfaceMethodParams = toClassArray(lmd.samMethodType.getArgumentTypes(), cl);

				lmd.interfaceMethod = interfaceClass.getMethod(lmd.methodName,
						interfaceMethodParams);
				bindMeta(lambdaClass, lmd.getLambdaClass());
			} catch (Throwable e) {
				LOG.error("Error while creating lambda " + caller.getName() + ": " + e, e);
				if (RebelSettings.isEnableTestHacks()) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Calls transferTo on the meta of the info's lambda class, which arrives as callSite, with the
	 * meta of lambdaClass as its target.
	 */
	private static void bindMeta(Class<?> lambdaClass, Class<?> callSite) {
		ClassMeta.forClass(callSite).transferTo(ClassMeta.forClass(lambdaClass));
	}

	/**
	 * Converts each argument type and the return type with toClass. A type that cannot be loaded
	 * throws ClassNotFoundException.
	 */
	private static MethodType toMethodType(JavaType t, ClassLoader cl)
	throws ClassNotFoundException {
		JavaType[] args = t.getArgumentTypes();
		Class<?>[] classes = new Class[args.length];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = toClass(
					args[i],
					cl);
		}
		return MethodType.methodType(toClass(t.getReturnType(), cl), classes);
	}

	/**
	 * Same per-element conversion as toMethodType, for a bare list of types, keeping order.
	 */
	private static Class<?>[] toClassArray(JavaType[] ts, ClassLoader cl)
	throws ClassNotFoundException {
		Class<?>[] result = new Class[ts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = toClass(ts[i], cl);
		}
		return result;
	}

	private static Class<?> toClass(JavaType t, ClassLoader cl)
	throws ClassNotFoundException {
		// Sorts 0 to 8 map to void and the primitive classes. Sort 9 loads by descriptor with
		// slashes turned into dots, and 10 by class name, both through cl without initialization.
		// Any other sort throws.
		switch (t.getSort()) {
			case 0:
				return void.class;
			case 1:
				return boolean.class;
			case 2:
				return char.class;
			case 3:
				return byte.class;
			case 4:
				return short.class;
			case 5:
				return int.class;
			case 6:
				return float.class;
			case 7:
				return long.class;
			case 8:
				return double.class;
			case 9:
				return Class.forName(t.getDescriptor().replace('/', '.'), false, cl);
			case 10:
				return Class.forName(t.getClassName(), false, cl);
		}
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * Shared zero-length defaults, returned when a bootstrap carries no markers or bridges.
	 */
	private static final JavaType[] EMPTY_MARKERS = new JavaType[0];
	private static final JavaType[] EMPTY_BRIDGES = new JavaType[0];

	/**
	 * Appended by parseLambdaArgs when the serializable flag is set but Serializable is not
	 * already listed.
	 */
	private static final JavaType SERIALIZABLE_MARKER = JavaType.getType(Serializable.class);


	/**
	 * Static arguments 0 to 2 are the sam type, implementation handle and instantiated type, so
	 * extras start at index 3, and only altMetafactory has any. The layout read here is: flags;
	 * then, if FLAG_MARKERS is set, a count and that many markers; then, if FLAG_BRIDGES is set, a
	 * count and that many bridges. Copied entries must be JavaType objects, or copyOfRange throws
	 * ArrayStoreException.
	 */
	public static LambdaArgs parseLambdaArgs(Handle bootstrap, Object[] staticArgs) {
		// markers
		JavaType[] markerInterfaces = EMPTY_MARKERS;
		// bridges
		JavaType[] bridges = EMPTY_BRIDGES;

		int i = 3;
		if (bootstrap.getName().equals("altMetafactory")) {
			int flags = (Integer) staticArgs[i++];
			if ((flags & LambdaMetafactory.FLAG_MARKERS) != 0) {
				int markerCount = (Integer) staticArgs[i++];
				markerInterfaces = Arrays.copyOfRange(staticArgs, i, i + markerCount,
						JavaType[].class);
				i += markerCount;
			}
			if ((flags & LambdaMetafactory.FLAG_BRIDGES) != 0) {
				int bridgesCount = (Integer) staticArgs[i++];
				bridges = Arrays.copyOfRange(staticArgs, i, i + bridgesCount, JavaType[].class);
			}
			// With FLAG_SERIALIZABLE alone, markers stay empty and then become
			// [SERIALIZABLE_MARKER]. createCallSite later sets FLAG_SERIALIZABLE and FLAG_MARKERS
			// from that single marker.
			if ((flags & LambdaMetafactory.FLAG_SERIALIZABLE) != 0) {
				if (!Arrays.asList(markerInterfaces).contains(SERIALIZABLE_MARKER)) {
					markerInterfaces = Arrays.copyOf(markerInterfaces, markerInterfaces.length + 1);
					markerInterfaces[markerInterfaces.length - 1] = SERIALIZABLE_MARKER;
				}
			}
		}

		return new LambdaArgs(markerInterfaces, bridges);
	}

}
