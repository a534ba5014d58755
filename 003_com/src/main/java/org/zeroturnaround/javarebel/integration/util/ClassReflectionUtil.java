/*
 * Reflection helpers. A breadth-first walk gathers a class together with all its superclasses and
 * interfaces, and another method collects directly named interfaces. Two accessors read or write a
 * field declared on an object's own runtime class, private fields included.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class ClassReflectionUtil {

	public static Set getClassHierarchy(Class c) {
		return getClassHierarchies(Collections.singleton(c));
	}

	public static Set getClassHierarchies(Class[] classes) {
		return getClassHierarchies(Arrays.asList(classes));
	}

	/**
	 * The result includes the given classes themselves, and nulls in the input are skipped. An
	 * interface has no superclass, so getClassHierarchy(Runnable.class) returns just {Runnable},
	 * without Object.
	 */
	public static Set getClassHierarchies(Collection classes) {
		List classList = new LinkedList(classes);
		Set resultSet = new HashSet();
		while (!classList.isEmpty()) {
			Class c = (Class) classList.remove(0);
			if (c == null) {
				continue;
			}
			resultSet.add(c);
			Class superClass = c.getSuperclass();
			// The contains check only trims the queue. A type reached by two paths before it is
			// processed can be queued twice, and the set keeps one copy.
			if (superClass != null && !resultSet.contains(superClass)) {
				classList.add(superClass);
			}
			Class[] interfaces = c.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Class iface = interfaces[i];
					if (!resultSet.contains(iface)) {
						classList.add(iface);
					}
				}
			}
		}
		return resultSet;
	}

	/**
	 * Collects only the interfaces each class names directly, not those inherited from
	 * superclasses or superinterfaces. A null collection gives null.
	 */
	public static Set getInterfaces(Collection classes) {
		if (classes == null) {
			return null;
		}
		Set resultSet = new HashSet();
		for (Iterator it = classes.iterator(); it.hasNext();) {
			Class c = (Class) it.next();
			if (c == null) {
				continue;
			}

			Class[] interfaces = c.getInterfaces();
			resultSet.addAll(Arrays.asList(interfaces));
		}
		return resultSet;
	}

	public static void setDeclaredFieldValue(Object targetObject, String fieldName, Object value)
		throws NoSuchFieldException, IllegalAccessException
	{
		// getDeclaredField does not search superclasses, so a field inherited from a parent throws
		// NoSuchFieldException.
		Field field = targetObject.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(targetObject, value);
	}

	public static Object getDeclaredFieldValue(Object targetObject, String fieldName) throws NoSuchFieldException, IllegalAccessException {
		Field field = targetObject.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(targetObject);
	}

}
