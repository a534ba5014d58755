/*
 * Converts objects, arrays and Class values between versions of reloaded classes so that they
 * satisfy a required type. convertArgument is the central dispatcher. convertClass maps a class
 * onto the version set of another class through ClassVersions, and most other conversions build on
 * it. convertForCast and convertForInstanceOf add checkcast and instanceof behaviour on top of
 * these. checkClassCastException only writes diagnostics to the log. Most entry points return
 * their input unchanged before reload.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.PluginConfig;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ModuleLog;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Array;

public class ValueConverter {

	/**
	 * Builds an instance of target's runtime class through its constructor that takes a single
	 * VersionedBase, passing null. It marks the instance with _jr$sDum() and links it to origin
	 * through SharedOrigin.share. This only happens when origin's origin class was reloaded or
	 * _jr$iAnon() is true. A reflective failure or a missing class gives null, so callers can
	 * receive null.
	 */
	private static VersionedBase createReloadedCopy(VersionedBase origin, Class<?> target) {
		if (VmAccess.isReloaded(VersionFacade.getOriginClass(origin.getClass())) || origin._jr$iAnon()) {
			try {
				VersionedBase copy = (VersionedBase) VmAccess.getConstructorAccessor(SecureReflection.findAccessibleConstructor(ClassMeta.asReloadable(target).getRuntimeClass(), VersionedBase.class)).newInstance(new Object[]{null});
				copy._jr$sDum();
				SharedOrigin.share(origin, copy);
				return copy;
			} catch (ReflectiveOperationException e) {
				// pass
			} catch (NoClassDefFoundError e) {
				// pass
			}
		}
		return null;
	}

	public static Object convertForCast(Object obj, Class<?> type) {
		return convertForCastInternal(obj, type);
	}

	/**
	 * First finds the current-version form of obj: _jr$gICu() when that object reports _jr$iCur(),
	 * or else a conversion to the current class of obj's origin. If that form is not an instance
	 * of type's current class and that class itself has been reloaded meanwhile, the whole
	 * conversion recurses with the newer version. Only then is a ClassCastException thrown.
	 */
	public static Object convertForCastInternal(Object obj, Class<?> type) {

		if (obj == null || type == null) {
			return obj;
		}
		if (ReloadState.beforeReload()) {
			return obj;
		}
		Class<?> current = VersionFacade.getCurrentClass(type);

		boolean success = false;
		Object result = null;
		Class<?> value = null;
		if (obj instanceof VersionedBase) {
			VersionedBase o = ((VersionedBase)obj)._jr$gICu();
			if (o._jr$iCur()) {
				result = o;
				value = o.getClass();
				success = true;
			}
		}
		if (!success) {
			value = VersionFacade.getCurrentClass(VersionFacade.getOrigin(obj).getClass());
			result = convertArgument(obj, value);
		}
		if (!current.isInstance(result)) {
			if (VersionFacade.getCurrentClass(current) != current) {
				ModuleLog.log.debug("retry {} was reloaded", current.getName());
				return convertForCastInternal(obj, type);
			}
			logCastFailure(type, obj);
			throw new ClassCastException(describeClass(obj.getClass()) + " cannot be cast to " + describeClass(type));
		}
		// When the current form's class is exactly type, it is returned. Otherwise the original
		// obj is converted to the requested, possibly older, type.
		if (value == type) {
			return result;
		}
		return convertArgument(obj, type);
	}

	public static Object convertForInstanceOf(Object obj, Class<?> type) {
		return convertForInstanceOfInternal(obj, type);
	}

	private static String describeClass(Class<?> type) {
		return ReloadSupport.stripMarker(type.getName().replace("$$D$", ""));
	}

	public static Object convertForInstanceOfInternal(Object obj, Class<?> type) {
		if (type == null || obj == null) {
			return obj;
		}
		if (ReloadState.beforeReload()) {
			return obj;
		}

		// Types that were never reloaded only need the current instance. For reloaded types, null
		// is returned when the converted object fails the current-version instance check.
		if (!VmAccess.isReloaded(type)) {
			return VersionFacade.getCurrentInstance(obj);
		}
		Class<?> current = VersionFacade.getCurrentClass(type);
		if (!current.isInstance(convertArgument(obj, current))) {
			return null;
		}
		return convertArgument(obj, type);
	}

	/**
	 * Strips every array dimension from both sides, so Foo[][] compares Foo. If the mapping leaves
	 * obj's element class unchanged, the array is returned unless the current versions are
	 * assignable, in which case type's element class is used and the module check is skipped.
	 */
	private static Object convertArray(Object obj, Class<?> type) {
		if (type.isInstance(obj)) {
			return obj;
		}
		Class<?> objComponent = obj.getClass().getComponentType();
		while (objComponent.isArray()) {
			objComponent = objComponent.getComponentType();
		}
		Class<?> typeComponent = type;
		while (typeComponent.isArray()) {
			typeComponent = typeComponent.getComponentType();
		}

		Class<?> resolved = convertClass(objComponent, typeComponent);
		boolean compareModules = true;
		if (objComponent == resolved) {
			if (VersionFacade.getCurrentClass(typeComponent).isAssignableFrom(VersionFacade.getCurrentClass(objComponent))) {
				compareModules = false;
				resolved = typeComponent;
			} else {
				return obj;
			}
		}
		if (compareModules) {
			MarkerContext objModule = ReloadSupport.getModule(obj.getClass());
			MarkerContext resolvedModule = ReloadSupport.getModule(resolved);
			// The array is kept when either module is unknown, both are the same, or they do not
			// share a loader.
			if (objModule == null || resolvedModule == null || objModule == resolvedModule
					|| !objModule.sharesLoaderWith(resolvedModule)) {
				return obj;
			}
		}
		String name = objComponent.getName();
		// Element classes from the bootstrap loader, primitives, and concrete classes that are not
		// Tagged stay as they are; interfaces and Tagged classes go on to wrapping.
		if (objComponent.getClassLoader() == null || objComponent.isPrimitive() || !Tagged.class.isAssignableFrom(objComponent) && !objComponent.isInterface()) {
			// can be one of builtin classes
			return obj;
		}
		if (objComponent.getClassLoader() == null && 
				(name.startsWith("com.sun.") || name.startsWith("sun."))) {
			return obj;
		}
		// check if typeComponent and resolved are compatible
		if (!typeComponent.isAssignableFrom(resolved) &&
				VersionFacade.getCurrentClass(typeComponent).isAssignableFrom(VersionFacade.getCurrentClass(resolved))) {
			resolved = typeComponent;
		}
		return ArrayForwarder.createWrapperArray((Object[])obj, resolved);
	}

	public static Object[] convertArguments(Object[] args, Class<?>[] type) {
		// Null, empty or length-mismatched input returns args itself, not a copy.
		if (args == null || args.length == 0 || type == null || type.length != args.length) {
			return args;
		}
		Object[] result = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> paramType = type[i];
			result[i] = convertArgument(args[i], paramType);
		}
		return result;
	}

	/**
	 * Each parameter type is first mapped into returnType's version set. paramTypes is indexed by
	 * args' positions, so it needs at least args.length entries.
	 */
	public static Object[] convertArguments(Object[] args, Class<?>[] paramTypes, Class<?> returnType) {
		if (args == null || args.length == 0 || returnType == null) {
			return args;
		}
		Object[] result = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			result[i] = convertArgument(args[i], convertClass(paramTypes[i], returnType));
		}
		return result;
	}

	/**
	 * Versioned objects that fit none of _jr$iLam, _jr$iHid or _jr$iUpd are returned as they are,
	 * and so are non-versioned values, even when they are not instances of paramType. An updated
	 * object is converted from its _jr$gOrg() object.
	 */
	public static Object convertArgument(final Object arg, Class<?> paramType) {
		if (ReloadState.beforeReload() || arg == null || paramType == null || (paramType.isInstance(arg))) {
			return arg;
		}
		if (arg instanceof Object[]) {
			return convertArray(arg, paramType);
		}
		if (arg instanceof Class) {
			return convertClass((Class<?>)arg, paramType);
		}
		if (arg instanceof VersionedBase) {
			VersionedBase versioned = (VersionedBase)arg;
			if (versioned._jr$iLam()) {
				return convertLambda(versioned, paramType);
			} else if (versioned._jr$iHid()) {
				return convertHidden(versioned, paramType);
			} else if (versioned._jr$iUpd()) {
				return convertUpdated(versioned._jr$gOrg(), paramType);
			} else {
				return arg;
			}
		}
		return arg;
	}

	/**
	 * Tries arg itself, then its _jr$gICu() form, then the marker that the module of the mapped
	 * class finds for arg. For a reloaded mapped class, resolveClass may replace the mapping with
	 * one linked to paramType's previous versions.
	 */
	private static Object convertUpdated(VersionedBase arg, Class<?> paramType) {
		Class<?> original = arg.getClass();
		if (!VmAccess.isReloaded(VersionFacade.getOriginClass(original))) {
			return arg;
		}
		if (paramType.isInstance(arg)) {
			return arg;
		}
		VersionedBase current = arg._jr$gICu();
		if (paramType.isInstance(current)) {
			return current;
		}
		Class<?> resolved = convertClass(original, paramType);
		if (resolved != null && VmAccess.isReloaded(resolved)) {
			Class<?> newResolved = resolveClass(original, paramType);
			if (newResolved != null) {
				resolved = newResolved;
			}
		}
		MarkerContext module = ReloadSupport.getModule(resolved);
		// When resolved has no module, result is null, and the fallbacks below decide.
		VersionedBase result = module == null ? null : module.findMarkerByClass(arg, resolved, true);

		// A marker that still does not fit gives way to its current instance. Failing that, a
		// reloaded copy is made when paramType's current version accepts that instance, or when
		// there is no instance and the current class, mapped to arg's versions, is assignable from
		// arg's class. Otherwise the unfitting marker or null is returned.
		if (!paramType.isInstance(result)) {
			Object currentInstance = VersionFacade.getCurrentInstance(result);
			if (paramType.isInstance(currentInstance)) {
				return currentInstance;
			}
			Class<?> currentType = VersionFacade.getCurrentClass(paramType);
			if (currentType.isInstance(currentInstance)) {
				return createReloadedCopy(arg, paramType);
			}
			if (currentInstance == null && convertClass(currentType, arg.getClass()).isAssignableFrom(arg.getClass())) {
				return createReloadedCopy(arg, paramType);
			}
		}
		return result;
	}

	/**
	 * Maps the owner class of the lambda's method handle into paramType's version set and asks
	 * that class's module for the matching marker. Only when none is found and ReflectionFacade
	 * confirms arg is an instance of paramType is a copy built; the result may be null.
	 */
	private static Object convertLambda(VersionedBase arg, Class<?> paramType) {
		Class<?> methodHandleOwner = ClassMeta.asMethodHandle(arg.getClass()).getOwnerClass();
		methodHandleOwner = convertClass(methodHandleOwner, paramType);
		MarkerContext m = ReloadSupport.getModule(methodHandleOwner);
		VersionedBase inst = m == null ? null : m.findMarker(arg, true);
		if (inst == null && ReflectionFacade.isInstance(paramType, arg)) {
			inst = createReloadedCopy(arg, paramType);
		}
		return inst;
	}

	private static Object convertHidden(VersionedBase arg, Class<?> paramType) {
		// Hidden objects go through the updated path first and fall back to a reloaded copy only
		// when that result does not fit.
		Object result = convertUpdated(arg, paramType);
		if (!paramType.isInstance(result) && ReflectionFacade.isInstance(paramType, arg)) {
			result = createReloadedCopy(arg, paramType);
		}
		return result;
	}


	public static Object convertToNextClass(Object target, Class<?> moduleJoinClass) {
		// target must be versioned and moduleJoinClass must have a module; neither is checked
		// here.
		return ReloadSupport.getModule(moduleJoinClass).findMarker((VersionedBase)target, true);
	}
	
	public static Class<?> convertParamType(Class<?> param, Class<?> returnType) {
		return convertClass(param, returnType);
	}

	public static Class<?>[] convertParamTypes(Class<?>[] params, Class<?> returnType) {
		if (params == null || returnType == null || ReloadState.beforeReload()) {
			return params;
		}
		Class<?>[] result = new Class<?>[params.length];
		for (int i = 0; i < params.length; i++) {
			result[i] = convertClass(params[i], returnType);
		}
		return result;
	}

	/**
	 * Classes with the same origin map straight to next. Arrays recurse on their component and
	 * rebuild one dimension per level, so Foo[][] maps Foo and wraps it twice. Other classes look
	 * up their origin class in next's ClassVersions and fall back to the origin class when next
	 * has none.
	 */
	public static Class<?> convertClass(Class<?> source, Class<?> next) {
		if (source == null || next == null || ReloadState.beforeReload()) {
			return source;
		}
		if (IdentityFacade.compareClass(source, next)) {
			return next;
		}
		if (source.isArray()) {
			return Array.newInstance(convertClass(source.getComponentType(), next), 0).getClass();
		}
		Class<?> c = VersionFacade.getOriginClass(source);
		ClassVersions cs = ClassVersions.getOrCreate(next);
		if (cs == null) {
			return c;
		}
		return cs.getReloadedClass(c);
	}

	/**
	 * Without a previous version set for paramType, the current class of original is used.
	 * Otherwise replaceNext links original to that set, and a null result there makes the caller
	 * keep its first mapping.
	 */
	private static Class<?> resolveClass(Class<?> original, Class<?> paramType) {
		ClassVersions cs = ClassVersions.getPrevious(paramType);
		if (cs == null) {
			return VersionFacade.getCurrentClass(original);
		}
		ClassVersions next = ClassVersions.replaceNext(original, cs);
		if (next == null) {
			return null;
		}
		return next.getReloadedClass(original);
	}

	private static void logCastFailure(Class<?> type, Object obj) {
		// Runs only when class-cast checking or test hacks are on. With only test hacks on, the
		// call to checkClassCastException below returns early.
		if (!RebelFlags.isCheckClassCast() && !PluginConfig.isEnableTestHacks()) {
			return;
		}
		Class<?> original = obj.getClass();
		String originalName = original.getName();
		String typeName = type.getName();
		ModuleLog.log.debug("cast failed from {} to {}", originalName, typeName);
		Class<?> targetComponent = type;

		while (original.isArray()) {
			original = original.getComponentType();
		}
		while (targetComponent.isArray()) {
			targetComponent = targetComponent.getComponentType();
		}

		Class<?> resolved = convertClass(original, targetComponent);
		ModuleLog.log.debug("cast failed from {} to {} convert result {} cs {}", 
				originalName, typeName, resolved != null ? resolved.getName() : "null", ClassVersions.getOrCreate(targetComponent));
		checkClassCastException(type, obj);
	}

	/**
	 * Never throws from its diagnostics. It repeats the cast and, only on failure, logs warnings
	 * for same-named or same-original-named classes in different module groups. It also warns when
	 * a non-updated versioned object subclasses a class from a reloadable module. Any error during
	 * these checks is swallowed.
	 */
	public static void checkClassCastException(Class<?> toClass, Object obj) {
		
		if (ReloadState.beforeReload()) {
			return;
		}
		if (!RebelFlags.isCheckClassCast()) {
			return;
		}
		try {
			toClass.cast(obj);
		} catch (ClassCastException e) {
			try {
				if (toClass == null || obj == null) return;
				if (obj.getClass().getName().equals(toClass.getName())) {
					ReloadModuleGroup g1 = ReloadSupport.forObject(obj);
					ReloadModuleGroup g2 = ReloadSupport.forClass(toClass);
					ModuleLog.log.warn("suspicious failing class cast for {} in module group {} could not be cast to {} in module group {}", obj.getClass().getName(), g1, toClass, g2);
				} else if (ReloadSupport.getOriginalName(obj.getClass()).equals(ReloadSupport.getOriginalName(toClass))) {
					ReloadModuleGroup g1 = ReloadSupport.forObject(obj);
					ReloadModuleGroup g2 = ReloadSupport.forClass(toClass);
					ModuleLog.log.warn("suspicious failing class cast for versioned class {} in module group {} could not be cast to {} in module group {}", obj.getClass().getName(), g1, toClass, g2);
				}
				if (obj instanceof VersionedBase) {
					if (!((VersionedBase)obj)._jr$iUpd()) {
						MarkerContext context = ReloadSupport.getModule(toClass);
						if (context != null) {
							MarkerContext latest = context.getLoader().getLatest();
							// Walks from the loader's latest module through its parents and stops
							// at the first module that resolves a superclass of obj's class.
							while (latest != null) {
								Class<?> c = latest.resolveClass(toClass);
								if (c != null && c.isAssignableFrom(obj.getClass())) {
									ReloadModuleGroup g1 = ReloadSupport.forObject(obj);
									ModuleLog.log.warn("class {} in module group {} should have been made reloadable, since it is a subclass of reloadable class {} in module group {}", obj.getClass().getName(), g1, c, latest.getLoader());
									break;
								}
								latest = latest.getParent();
							}
						}
					}
				}
			} catch (Throwable t) {
				// pass
			}
		}
	}
}
