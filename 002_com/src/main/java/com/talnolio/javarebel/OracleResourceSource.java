/*
 * Answers resource lookups by walking a class loader's search structure through reflection. The
 * target is either a SearchSequence, whose sequence field holds an array of children searched
 * recursively, or a SearchCodeSources, queried directly through its getResource and addResources
 * methods. Both classes are resolved from the target's own class loader, and reflection failures
 * during a lookup become null results.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class OracleResourceSource implements ClassResourceSource {

	private final Class<?> sequenceClass;
	private final Class<?> searchCodeSourcesClass;
	private final Field sequenceField;
	private final Method getResourceMethod;
	private final Method addResourcesMethod;

	private final Object target;

	/**
	 * Class.forName with initialize false only loads the classes; if either is missing, the
	 * ClassNotFoundException is rethrown wrapped in a RuntimeException, so no instance is created.
	 */
	public OracleResourceSource(Object target) {
		this.target = target;
		final ClassLoader classLoader = target.getClass().getClassLoader();
		try {
			sequenceClass = Class.forName("com.oracle.classloader.search.SearchSequence", false, classLoader);
			searchCodeSourcesClass = Class.forName("com.oracle.classloader.search.SearchCodeSources", false, classLoader);
			sequenceField = ReflectionUtil.getDeclaredField(sequenceClass, "sequence");
			getResourceMethod = ReflectionUtil.getDeclaredMethod(searchCodeSourcesClass, "getResource", String.class, String.class);
			addResourcesMethod = ReflectionUtil.getDeclaredMethod(searchCodeSourcesClass, "addResources", String.class, String.class, List.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public Resource getClassResource(String resourceName) {
		return ResourceUtil.getClassResource(this, resourceName);
	}

	public Resource getLocalResource(String resourceName) {
		try {
			return findResource(target, resourceName);
		} catch (IllegalAccessException | InvocationTargetException e) {
			return null;
		}
	}

	public Resource[] getLocalResources(String resourceName) {
		try {
			return findResources(target, resourceName);
		} catch (IllegalAccessException | InvocationTargetException e) {
			return null;
		}
	}

	/**
	 * Children are tried in array order and the first non-null result wins; an object of neither
	 * type yields null.
	 */
	private Resource findResource(Object o, String resourceName) throws IllegalAccessException, InvocationTargetException {
		if (sequenceClass.isInstance(o)) {
			Object[] searchCodeSourcesArray = (Object[]) sequenceField.get(o);
			for (Object searchCodeSources : searchCodeSourcesArray) {
				Resource resource = findResource(searchCodeSources, resourceName);
				if (resource != null) {
					return resource;
				}
			}
		} else if (searchCodeSourcesClass.isInstance(o)) {
			String pkgName = toPackageName(resourceName);
			return ResourceUtil.asResource((URL) getResourceMethod.invoke(o, resourceName, pkgName));
		}
		return null;
	}

	/**
	 * A sequence concatenates every child's resources in order, skipping null children, and
	 * returns an empty array when nothing matches; an object of neither type yields null.
	 */
	private Resource[] findResources(Object o, String resourceName) throws IllegalAccessException, InvocationTargetException {
		if (sequenceClass.isInstance(o)) {
			List<Resource> result = new ArrayList<Resource>();
			Object[] searchCodeSourcesArray = (Object[]) sequenceField.get(o);
			for (Object searchCodeSources : searchCodeSourcesArray) {
				Resource[] resources = findResources(searchCodeSources, resourceName);
				if (resources != null) {
					result.addAll(Arrays.asList(resources));
				}
			}
			return result.toArray(new Resource[result.size()]);

		} else if (searchCodeSourcesClass.isInstance(o)) {
			List<URL> list = new ArrayList<URL>();
			String pkgName = toPackageName(resourceName);
			// The list handed to addResources is what then gets converted to resources.
			addResourcesMethod.invoke(o, resourceName, pkgName, list);
			return ResourceUtil.asResources(list);
		}
		return null;
	}

	/**
	 * Derives the dotted package from the path: "a/b/C.class" gives "a.b"; a name with no slash,
	 * or only a leading slash, gives an empty string.
	 */
	private static String toPackageName(String resourceName) {
		int idx = resourceName.lastIndexOf('/');
		if (idx > 0) {
			return resourceName.substring(0, idx).replace('/', '.');
		}
		return "";
	}

}
