package com.talnolio.javarebel;

import java.util.HashMap;

import java.util.ArrayList;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for deciding, which field/method/etc. should be omitted from reflection results.
 */
public class ReloadMemberFilter {

	/**
	 * flags is ignored; only the name prefix decides.
	 */
	public static boolean isJaveleonMember(String name, int flags) {
		return name.startsWith("javeleon$") || name.startsWith("_jr$");
	}

	private static boolean isReloadMember(Member member) {
		return isJaveleonMember(member.getName(), 0);
    }

	/**
	 * An empty input is returned as is; otherwise a new array is returned.
	 */
	public static Field[] filterReloadFields(Field[] fields) {
		if (fields.length == 0) {
			return fields;
		}
		PerfTimer p = PerfTimer.start("filter#field");
		try {
			boolean gotSerial = false;
			ArrayList<Field> result = new ArrayList<Field>(fields.length);
			for (Field field : fields) {
				// serialVersionUID is dropped only if _jr$$SID came earlier in the array. A
				// serialVersionUID listed before it is kept.
				gotSerial |= field.getName().equals("_jr$$SID");
				if (!isReloadMember(field) && !(field.getName().equals("serialVersionUID") && gotSerial)) {
					result.add(field);
				}
			}
			return result.toArray(new Field[result.size()]);
		} finally {
			if (p != null) p.stop();
		}
	}

	public static Method[] filterReloadMethods(Method[] methods) {
		if (methods.length == 0) {
			return methods;
		}
		PerfTimer p = PerfTimer.start("filter#method");
		try {
			ArrayList<Method> result = new ArrayList<Method>(methods.length);
			for (Method m : methods) {
				// Only bridge methods look up the MethodResolver. A bridge is dropped when its
				// declaring class indexes it as hidden.
				MethodResolver mapping = m.isBridge() ?
						MethodResolver.forClass(m.getDeclaringClass()) : null;
				if (!isReloadMember(m) && (mapping == null || !mapping.containsMethod(m))) {
			        result.add(resolveObjectMethod(m));
				}
			}

			Method[] filteredMethods = result.toArray(new Method[result.size()]);
			// Bridges are moved last except on IBM VMs. Arrays.sort on objects is stable, so the
			// order within each group is kept.
			if (!RebelEnvironment.isIbmVm()) {
				sortBridgesLast(filteredMethods);
			}
			return filteredMethods;
		} finally {
			if (p != null) p.stop();
		}
	}

	/**
	 * Keyed by the same descriptor that resolveObjectMethod computes, so a Reloadable method
	 * finds its Object counterpart.
	 */
	private static final Map<String, Method> objectMethodsByKey = new HashMap<String, Method>();

	static {
		for (Method m : Object.class.getDeclaredMethods()) {
			objectMethodsByKey.put(TypeDescriptor.getMethodDescriptor(m), m);
		}
	}

	/**
	 * Maps Object methods declared within Reloadable back to the
	 * corresponding methods of Object.
     */
	private static Method resolveObjectMethod(Method method) {
		// Acts only on IBM JVMs and only for methods declared by Reloadable. A descriptor
		// with no Object match returns the method unchanged.
		if (!RebelEnvironment.isIbmVm() || method.getDeclaringClass() != Reloadable.class) {
			return method;
		}
		String methodKey = TypeDescriptor.getMethodDescriptor(method);
		Method objectMethod = objectMethodsByKey.get(methodKey);
		if (objectMethod != null) {
			return objectMethod;
		}
		return method;
	}

	private static Method[] sortBridgesLast(Method[] methods) {
		// Sort so that bridge methods will be the last in array.
		Arrays.sort(methods, new BridgeMethodComparator());
		return methods;
	}

	/**
	 * Drops path entries containing the product jar name, or rebelboot.jar in any case. Every kept
	 * entry gets a trailing separator, e.g. "a:b" becomes "a:b:" where the separator is ':'.
	 */
	public static Object filterProperties(Object obj) {
		String ps = File.pathSeparator;
		String classPaths = obj.toString();
		StringBuilder result = new StringBuilder(classPaths.length());

		for (String entry: classPaths.split(ps)) {
			if (!entry.contains(RebelEnvironment.getProductName() + ".jar") && !entry.toLowerCase().contains("rebelboot.jar")) {
				result.append(entry).append(ps);
			}
		}
		return result.toString();
	}

	/**
	 * Removes the first ReloadMarker. An input with no marker is returned unchanged.
	 */
	public static Class<?>[] filterInterfaces(Class<?>[] ifaces) {
		if (ifaces.length == 0) {
			return ifaces;
		}
		if (ifaces.length == 1 && ifaces[0] == ReloadMarker.class) {
			return new Class<?>[0];
		}
		// Copies all but the last interface. If the marker is earlier, the last interface takes
		// its slot, so order changes: [Marker, A, B] gives [B, A].
		Class<?>[] filteredInterfaces = new Class<?>[ifaces.length-1];
		System.arraycopy(ifaces, 0, filteredInterfaces, 0, ifaces.length - 1);

		// Marker is the last interface: just drop it
		if (ifaces[ifaces.length-1] == ReloadMarker.class) {
			return filteredInterfaces;
		}

		// Otherwise put the last interface in the marker's place
		for (int i = 0; i < filteredInterfaces.length; i++) {
			if (filteredInterfaces[i] == ReloadMarker.class) {
				filteredInterfaces[i] = ifaces[ifaces.length - 1];
				return filteredInterfaces;
			}
		}

		// No marker found
		return ifaces;
	}
	
	public static Annotation[] filterAnnotations(Annotation[] annotations) {
		// Drops the SynchronizedMethod annotation when it is the last one in the array
		if (annotations == null || annotations.length == 0) {
			return annotations;
		}
		PerfTimer p = PerfTimer.start("filter#annotation");
		try {
			// Only the last annotation is checked; a SynchronizedMethod elsewhere in the array is
			// kept.
			int indexLast = annotations.length - 1;
			Annotation last = annotations[indexLast];
			if (!last.annotationType().equals(SynchronizedMethod.class)) {
				return annotations;
			}
			if (indexLast == 0) {
				return new Annotation[0];
			}
			Annotation[] filteredAnnotations = new Annotation[indexLast];
			System.arraycopy(annotations, 0, filteredAnnotations, 0, indexLast);
			return filteredAnnotations;
		} finally {
			if (p != null) p.stop();
		}
	}

	public static Constructor<?>[] filterConstructors(Constructor<?>[] ctors) {
		if (ctors == null || ctors.length == 0) {
			return ctors;
		}
		PerfTimer p = PerfTimer.start("filter#constructor");
		try {
			boolean contains = false;
			List<Constructor<?>> filteredCtors = new ArrayList<Constructor<?>>(ctors.length);
			for (Constructor<?> c : ctors) {
				boolean skip = false;
				// 4096: synthetic
				if (AccessFlags.hasFlag(c.getModifiers(), 4096)) {
					Class<?>[] paramTypes = c.getParameterTypes();
					// Only a synthetic constructor whose single parameter is Reloadable is
					// hidden.
					if (paramTypes.length == 1 && paramTypes[0] == Reloadable.class) {
						contains = true;
						skip = true;
					}
				}
				if (!skip) filteredCtors.add(c);
			}
			// When nothing was removed, the caller gets the same array instance back.
			if (!contains) return ctors;
			return filteredCtors.toArray(new Constructor[filteredCtors.size()]);
		} finally {
			if (p != null) p.stop();
		}
	}
}
