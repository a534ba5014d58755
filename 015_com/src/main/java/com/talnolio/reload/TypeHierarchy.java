/*
 * Records in static maps which classes extend or implement reloadable types, so the subtypes,
 * implementors and related classes of a class can be found. buildHierarchy and addImplementor fill
 * the maps, and the get methods read them. A class whose generated name points to a type not yet
 * loaded is parked in byName and linked when that type's subclasses are next requested. Each map
 * is locked by synchronizing on the map itself, and readers receive new sets.
 */
package com.talnolio.reload;

import java.util.Collections;
import java.util.HashMap;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.javarebel.ClassIdentityMap;
import com.talnolio.javarebel.ClassKeyMap;
import com.talnolio.javarebel.ClassLoaderLookup;
import com.talnolio.javarebel.ClassLoadUtil;
import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.javarebel.IdentityMap;
import com.talnolio.javarebel.IdentitySet;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.WeakMap;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.facade.LambdaSupport;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Keeps track of the type hierarchy of classes and of classes referenced by generated class names.
 */
public class TypeHierarchy {

	//class -> list of subclasses
	private static final Map<Class<?>, Set<Class<?>>> subclasses = new ClassKeyMap<Class<?>, Set<Class<?>>>();
	//interface -> implementors
	private static final Map<Class<?>, Set<Class<?>>> implementors = new ClassKeyMap<Class<?>, Set<Class<?>>>();
	//class name -> classes registered under this class-name
	private static final Map<String, Set<Class<?>>> byName = new HashMap<String, Set<Class<?>>>();
	//subclass -> superclasses that have dependents
	private static final Map<Class<?>, Set<Class<?>>> dependents = new ClassKeyMap<Class<?>, Set<Class<?>>>();

	/**
	 * Files the subclass under the original of superClass, skipping a null superClass or one
	 * without a module. If that original has dependents, the reverse link from the subclass's
	 * original is also recorded for getRelatedClasses. Returns whether the origin class of
	 * superClass is reloaded.
	 */
	static boolean recordSubclass(Class<?> superClass, Class<?> subClass) {
		if (superClass == null || ClassReloader.getModule(superClass) == null) return false;
		superClass = resolveOriginal(superClass);
		synchronized (subclasses) {
			addToMap(subclasses, superClass, subClass);
		}
		DependencyInfo sci = DependencyInfo.of(superClass);
		if (sci != null && sci.getDependents().size() != 0) {
			subClass = resolveOriginal(subClass);
			synchronized (dependents) {
				addToMap(dependents, subClass, superClass);
			}
		}
		return VmAccess.isReloaded(ReloadVersions.getOriginClass(superClass));
	}

	/**
	 * Creates the value set on first use; callers hold the map's lock because the get-then-put
	 * pair is not atomic.
	 */
	private static void addToMap(Map<Class<?>, Set<Class<?>>> map, Class<?> key, Class<?> value) {
		Set<Class<?>> values = map.get(key);
		if (values == null) {
			values = CollectionUtil.newSetFromMap(new ClassKeyMap<Class<?>, Object>());
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * Only implementors with a module, of interfaces whose meta has reload info, are recorded.
	 */
	static void addImplementor(Class<?> iface, Class<?> implementor) {
		if (ClassReloader.getModule(implementor) == null || !com.talnolio.jrebelbase.meta.Meta.getMeta(iface).hasReloadInfo()) return;
		synchronized (implementors) {
			Set<Class<?>> impls = implementors.get(iface);
			if (impls == null) {
				impls = CollectionUtil.newSetFromMap(new ClassIdentityMap<Class<?>, Object>());
				implementors.put(iface, impls);
			}
			impls.add(implementor);
		}
	}

	/**
	 * Links the class's original to its direct superclass, to each interface, and to any type
	 * named by its generated name. Returns true if any direct parent is reloaded;
	 * VmAccess.isReloaded on the parent itself runs only when recordSubclass returned false. A
	 * class without a module returns false and records nothing.
	 */
	static boolean buildHierarchy(Class<?> clazz) {
		if (ClassReloader.getModule(clazz) == null) return false;
		StopWatch sw = PerfTimer.start("buildSubTypeMap");
		try {
			boolean updated = false;
			Class<?> original = resolveOriginal(clazz);
			Class<?> superClass = clazz.getSuperclass();
			Class<?>[] interfaces = clazz.getInterfaces();
			if (superClass != null) {
				updated |= recordSubclass(superClass, original) || VmAccess.isReloaded(superClass);
			}
			for (Class<?> iface : interfaces) {
				updated |= recordSubclass(iface, original) || VmAccess.isReloaded(iface);
			}
			registerTypeName(clazz, original);
			return updated;
		} finally {
			sw.stop();
		}
	}

	/**
	 * A named type already loaded by the class's own loader is linked now; otherwise the class is
	 * parked under that name until resolveNamedClasses links it. A class with no derived name or
	 * with a null loader is skipped.
	 */
	private static void registerTypeName(Class<?> clazz, Class<?> original) {
		String name = getTypeName(clazz);
		if (name == null) return;
		ClassLoader loader = clazz.getClassLoader();
		if (loader == null) return;
		Class<?> superClass = ClassLoaderLookup.findClass(loader, name);
		if (superClass != null) {
			recordSubclass(superClass, original);
		} else {
			addByName(name, original);
		}
	}

	/**
	 * Prefers the DependencyInfo type name converted from slash form, so "a/b/C" becomes "a.b.C";
	 * otherwise it strips a generated suffix.
	 */
	private static String getTypeName(Class<?> clazz) {
		DependencyInfo di = DependencyInfo.of(clazz);
		if (di != null) {
			String name = di.getTypeName();
			if (name != null) return name.replace('/', '.');
		}
		return stripGeneratedSuffix(clazz.getName(), clazz.isInterface());
	}

	/**
	 * Tries fixed markers in order and returns on the first match, cutting the name at the
	 * marker's first occurrence. Accessor and instantiator names keep regex group 1 and drop one
	 * trailing underscore: "a.Foo__Accessor_1b" gives "a.Foo_", which becomes "a.Foo". If a marker
	 * is present but its pattern fails, later rules are still tried. The last three rules apply
	 * only to interfaces, and null means no rule applied.
	 */
	public static String stripGeneratedSuffix(String name, boolean isInterface) {
		if (name.contains("$$SpringCGLIB")) {
			return name.substring(0, name.indexOf("$$SpringCGLIB"));
		}
		if (name.contains("$$FastClassBy")) {
			if (name.startsWith("WICKET_")) name=name.substring(7);
			return name.substring(0, name.indexOf("$$FastClassBy"));
		}
		if (name.contains("_hpp1x8_")) {
			return name.substring(0, name.indexOf("_hpp1x8_"));
		}
		if (name.contains("_572cqm_")) {
			return name.substring(0, name.indexOf("_572cqm_"));
		}
		if (name.contains("_mb1oz6_")) {
			return name.substring(0, name.indexOf("_mb1oz6_"));
		}
		if (name.contains("_hsuz2c_")) {
			return name.substring(0, name.indexOf("_hsuz2c_"));
		}
		if (name.contains("_Accessor_")) {
			Matcher matcher = GeneratedNamePatterns.accessorPattern.matcher(name);
			if (matcher.matches()) {
				String matchingName = matcher.group(1);
				if (matchingName.endsWith("_")) {
					matchingName = matchingName.substring(0, matchingName.length()-1);
				}
				return matchingName;
			}
		}
		if (name.contains("_Instantiator_")) {
			Matcher matcher = GeneratedNamePatterns.instantiatorPattern.matcher(name);
			if (matcher.matches()) {
				String matchingName = matcher.group(1);
				if (matchingName.endsWith("_")) {
					matchingName = matchingName.substring(0, matchingName.length()-1);
				}
				return matchingName;
			}
		}
		if (isInterface) {
			if (name.endsWith("_Remote")) {
				// For example, "a._Foo_Remote" captures "a." and "Foo" and returns "a.Foo".
				Matcher matcher = GeneratedNamePatterns.remotePattern.matcher(name);
				if (matcher.matches()) {
					return matcher.group(1) + matcher.group(2);
				}
			}
			if (name.endsWith("_Intf")) {
				Matcher matcher = GeneratedNamePatterns.intfPattern.matcher(name);
				if (matcher.matches()) {
					return matcher.group(1);
				}
			}
			if (name.contains("__EJB31_Generated__")) {
				Matcher m = GeneratedNamePatterns.ejb31Pattern.matcher(name);
				if (m.matches()) return m.group(1) + m.group(2);
			}
		}
		return null;
	}

	/**
	 * Returns the class of the base name as loaded by the same loader; a class already named by
	 * its base name is returned as is.
	 */
	private static Class<?> resolveOriginal(Class<?> clazz) {
		String name = ClassReloader.getBaseClassName(clazz);
		if (clazz.getName().equals(name)) {
			return clazz;
		}
		return ClassLoadUtil.loadClassIfPresent(clazz.getClassLoader(), name);
	}

	/**
	 * Links parked classes that name this class before reading, then returns a copy so callers
	 * iterate outside the lock; the result is empty when nothing is recorded.
	 */
	private static Set<Class<?>> getSubclasses(Class<?> clazz) {
		resolveNamedClasses(clazz);
		synchronized (subclasses) {
			Set<Class<?>> scs = subclasses.get(clazz);
			if (scs == null) return Collections.emptySet();
			return new IdentitySet<Class<?>>(scs);
		}
	}

	/**
	 * Gives the transitive subclasses of the given classes, excluding those classes: with A→{B}
	 * and B→{C}, the input {A} yields {B, C}.
	 */
	static Set<Class<?>> getAllSubclasses(Set<Class<?>> from) {
		Set<Class<?>> all = new IdentitySet<Class<?>>();
		collectSubclasses(from, all);
		all.removeAll(from);
		return all;
	}

	private static void collectSubclasses(Set<Class<?>> from, Set<Class<?>> all) {
		for (Class<?> clazz: from) {
			// A class already collected is skipped rather than expanded again.
			if (all.contains(clazz)) continue;
			Set<Class<?>> scs = getSubclasses(clazz);
			collectSubclasses(scs, all);
			all.addAll(scs);
		}
	}

	/**
	 * Gives the union of the recorded implementors of each given type in a new set built on a
	 * WeakMap.
	 */
	static Set<Class<?>> getImplementors(Set<Class<?>> from) {
		Set<Class<?>> implementorsSet = CollectionUtil.newSetFromMap(new WeakMap<Class<?>, Object>());
		for (Class<?> clazz: from) {
			synchronized (implementors) {
				Set<Class<?>> list = implementors.get(clazz);
				if (list != null) implementorsSet.addAll(list);
			}
		}
		return implementorsSet;
	}

	/**
	 * For each class, gathers the loaded type named by its generated name when that type is not
	 * already an input, a lambda's host class, and the superclasses recorded with dependents for
	 * it.
	 */
	static Set<Class<?>> getRelatedClasses(Set<Class<?>> from) {
		Set<Class<?>> dependenciesSet = new IdentitySet<Class<?>>();
		for (Class<?> clazz: from) {
			String name = getTypeName(clazz);
			if (name != null) {
				ClassLoader cl = clazz.getClassLoader();
				if (cl != null) {
					Class<?> superClass = ClassLoaderLookup.findClass(cl, name);
					if (superClass != null && !from.contains(superClass)) dependenciesSet.add(superClass);
				}
			}
			// Lambda classes also bring in the class given by their meta
			if (LambdaSupport.isLambdaClass(clazz)) {
				dependenciesSet.add(com.talnolio.jrebelbase.meta.Meta.getMethodHandleMeta(clazz).getHostClass());
			}
			// Superclasses recorded as having dependents
			synchronized (dependents) {
				Set<Class<?>> list = dependents.get(clazz);
				if (list != null) dependenciesSet.addAll(list);
			}
		}
		return dependenciesSet;
	}

	private static void addByName(String name, Class<?> clazz) {
		synchronized (byName) {
			Set<Class<?>> list = byName.get(name);
			if (list == null) {
				list = CollectionUtil.newSetFromMap(new ClassKeyMap<Class<?>, Object>());
				byName.put(name, list);
			}
			list.add(clazz);
		}
	}

	/**
	 * Drops the whole entry once its set empties, so getByName then returns null rather than an
	 * empty set.
	 */
	private static void removeByName(String name, Class<?> clazz) {
		synchronized (byName) {
			Set<Class<?>> list = byName.get(name);
			if (list != null) {
				list.remove(clazz);
				if (list.isEmpty()) {
					byName.remove(name);
					return;
				}
			}
		}
	}

	/**
	 * Returns a copy, so resolveNamedClasses can remove entries while looping over it.
	 */
	private static Set<Class<?>> getByName(String name) {
		synchronized (byName) {
			Set<Class<?>> list = byName.get(name);
			return list != null ? new IdentitySet<Class<?>>(list) : null;
		}
	}

	/**
	 * A parked class is linked and unparked only when its own loader resolves the name to this
	 * exact class object. Parked classes whose loader sees a different class of that name stay
	 * parked for that class.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void resolveNamedClasses(Class<?> superClass) {
		String superClassName = superClass.getName();
		Set<Class<?>> list = getByName(superClassName);
		if (list == null) return;
		for (Class<?> c : list) {
			Class<?> parentClass = ClassLoadUtil.loadClassIfPresent(c.getClassLoader(), superClassName);
			if (parentClass == superClass) {
				recordSubclass(superClass, c);
				removeByName(superClassName, c);
			}
		}
	}
}
