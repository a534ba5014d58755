package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each public method takes what plain reflection produced, as a value or an exception, and returns
 * either that or the equivalent from the reloaded class. The original is returned or rethrown
 * while loading is in progress, when the class loader is not a RebelClassLoader, or when the class
 * is not reloadable.
 */
public class RebelReflection {

	
	// Cache of common classes.
	static Class serializableClass;
	static Class objectArrayClass;
	static Class stringClass;
	
	
	private static boolean isRebelField(String name) {
		return name.equals("__REBEL_ACCESSOR__") || name.equals("__REBEL_FIELDS__") || name.equals("__REBEL_FILE_ENTRY__") || name.equals("__REBEL_CLASS__");
	}

	/**
	 * This is a utility method, creates a class hierarchy list for interface
	 * recursion.
	 */
	private static LinkedList getClassHierarchy(Class cls) {
		// The classes come first, from cls up its superclass chain, and all interfaces follow.
		// Callers depend on this order: the lookups take entries from the front so the most
		// derived match wins, and the collectors take them from the back so that later puts
		// override.
		LinkedList hierarchy = new LinkedList();
		LinkedList tovisit = new LinkedList();
		while (cls != null) {
			// Visit this level.
			hierarchy.add(cls);
			Class[] ifaces = cls.getInterfaces();
			List ifacelist = Arrays.asList(ifaces);
			// Store interfaces for later.
			tovisit.addAll(ifacelist);
			// Get parent.
			cls = cls.getSuperclass();
		}
		// Visit interfaces.
		while (tovisit.size() > 0) {
			// The list is used as a stack, because removeFirst pairs with the front insertion
			// below.
			cls = (Class)tovisit.removeFirst();
			hierarchy.add(cls);
			Class[] ifaces = cls.getInterfaces();
			List ifacelist = Arrays.asList(ifaces);
			// Putting the super-interfaces at the front makes this depth-first: a super-interface
			// is visited right after the interface that extends it, before the next sibling. For
			// class C implements A, B, where A extends X, the result is C, Object, A, X, B. An
			// interface reached by two paths is added twice.
			tovisit.addAll(0, ifacelist);
		}
		// Return final hierarchy.
		return hierarchy;
	}
	
	
	/**
	 * Gets the @Annotation of the class @class. If there is no such annotation,
	 * it will return null.
	 */
	public static Annotation getClassAnnotation(Annotation annot, Class annotation, Class cls) throws ClassNotFoundException 
	{
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return annot;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return annot;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return annot;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		// Get the actual class by loading it.
		Class actual = con.loadClass(runtime);
		
		// Load the annotation.
		Annotation res = actual.getAnnotation(annotation);
		
		// This is null when the reloaded class lacks the annotation, even if annot was not null.
		return res;
	}
	
	
	
	

	/**
	 * Gets the @Annotation objects of the calss @cls.
	 */
	public static Annotation[] getClassAnnotations(Annotation[] annot, Class cls) throws ClassNotFoundException 
	{
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return annot;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return annot;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return annot;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		// Get the actual class by loading it.
		Class actual = con.loadClass(runtime);
		
		// Load the annotations.
		Annotation[] res = actual.getAnnotations();
		
		return res;
	}
	
	
	/**
	 * Gets instances of Annotation objects representing directly declared annotations.
	 */
	public static Annotation[] getClassDeclaredAnnotations(Annotation[] annot, Class cls) throws ClassNotFoundException 
	{
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return annot;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return annot;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return annot;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		// Get the actual class by loading it.
		Class actual = con.loadClass(runtime);
		
		// Load the annotations.
		Annotation[] res = actual.getDeclaredAnnotations();
		
		return res;
	}
	
	/**
	 * Gets the @Annotation of the method @method. If there is no such annotation,
	 * it will return null.
	 */
	public static Annotation getMethodAnnotation(Annotation def, Class annotation, Method method) throws ClassNotFoundException 
	{
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return def;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(method.getDeclaringClass().getClassLoader()))
			return def;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(method.getDeclaringClass().getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(method.getDeclaringClass()))
			return def;
		
		// Check and reload.
		RebelRuntime.checkAndReload(method.getDeclaringClass());
		
		// Get the actual method definition.
		Method actual;
		try {
			// Passing a fresh exception selects the overload that throws when nothing is found,
			// and the catch below turns that into def.
			actual = RebelReflection.getDeclaredMethod(method.getDeclaringClass(), new NoSuchMethodException(), method.getName(), method.getParameterTypes());
		}
		// If not found, then just return the original value.
		catch (NoSuchMethodException e) {
			return def;
		}

		// This is null when the reloaded method lacks the annotation, even if the original one had
		// it.
		return actual.getAnnotation(annotation);
	}
	
	/**
	 * Gets the annotations directly declared on the method @method.
	 */
	public static Annotation[] getMethodDeclaredAnnotations(Annotation[] def, Method method) throws ClassNotFoundException 
	{
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return def;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(method.getDeclaringClass().getClassLoader()))
			return def;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(method.getDeclaringClass().getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(method.getDeclaringClass()))
			return def;
		
		// Check and reload.
		RebelRuntime.checkAndReload(method.getDeclaringClass());
		
		// Get the actual method definition.
		Method actual;
		try {
			actual = RebelReflection.getDeclaredMethod(method.getDeclaringClass(), new NoSuchMethodException(), method.getName(), method.getParameterTypes());
		}
		// If not found, then just return the original value.
		catch (NoSuchMethodException e) {
			return def;
		}

		return actual.getDeclaredAnnotations();
	}
	
	
	
	/**
	 * Gets the @Annotation of the field @field. If there is no such annotation,
	 * it will return null.
	 */
	public static Annotation getFieldAnnotation(Annotation def, Class annotation, Field field) throws ClassNotFoundException 
	{
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return def;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(field.getDeclaringClass().getClassLoader()))
			return def;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(field.getDeclaringClass()))
			return def;
		
		// Check and reload.
		RebelRuntime.checkAndReload(field.getDeclaringClass());
		
		// Get the actual field declaration.
		Field actual;
		try {
			// A fresh exception selects the throwing overload, and a miss falls back to def below.
			actual = RebelReflection.getDeclaredField(new NoSuchFieldException(), field.getName(), field.getDeclaringClass());
		}
		// If not found, then just return the original value.
		catch (NoSuchFieldException e) {
			return def;
		}

		// This is null when the reloaded field lacks the annotation.
		return actual.getAnnotation(annotation);
	}
	
	/**
	 * Gets the annotations directly declared on the field @field.
	 */
	public static Annotation[] getFieldDeclaredAnnotations(Annotation[] def, Field field) throws ClassNotFoundException 
	{
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return def;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(field.getDeclaringClass().getClassLoader()))
			return def;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(field.getDeclaringClass()))
			return def;
		
		// Check and reload.
		RebelRuntime.checkAndReload(field.getDeclaringClass());
		
		// Get the actual field declaration.
		Field actual;
		try {
			actual = RebelReflection.getDeclaredField(new NoSuchFieldException(), field.getName(), field.getDeclaringClass());
		}
		// If not found, then just return the original value.
		catch (NoSuchFieldException e) {
			return def;
		}

		return actual.getDeclaredAnnotations();
	}
	
	/**
	 * Looks up the declared field in the reloaded class, throwing the given
	 * exception if it cannot be resolved.
	 */
	public static Field getDeclaredField(NoSuchFieldException e, String name, Class cls) throws ClassNotFoundException, NoSuchFieldException 
	{
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			throw e;

		// Interfaces are not handled here.
		if (cls.isInterface())
			throw e;

		// If the class loader is not a RebelClassLoader, just throw the original exception.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			throw e;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just throw the original exception.
		if (!runtime.isReloadable(cls))
			throw e;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		Class actual = con.loadClass(runtime);
		
		// Get the new field object.
		try {
			Field res = actual.getDeclaredField(name);
			return res;
		}
		// If not found, then throw the original exception.
		catch (NoSuchFieldException ex) {
			// The caller's exception is rethrown, not the one from the reloaded class.
			throw e;
		}
	}
	
	/**
	 * Returns the reloaded field if its type differs from the given one,
	 * otherwise the given field.
	 */
	public static Field getDeclaredField(Field field, String name, Class cls) throws ClassNotFoundException, NoSuchFieldException 
	{
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return field;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return field;

		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return field;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		Class actual = con.loadClass(runtime);
		
		// Get the new field object.
		Field res = actual.getDeclaredField(name);
		Class newtype = res.getType();
		// If the type is unchanged, the original Field is kept so its identity is preserved, and
		// the reloaded one is returned only when the type changed. If the field is gone from the
		// reloaded class, getDeclaredField throws NoSuchFieldException from that class.
		if (newtype.equals(field.getType()))
			return field;
		return res;
	}
	
	/**
	 * Looks up a public field through the class hierarchy, throwing the given
	 * exception if none is found.
	 */
	public static Field getField(NoSuchFieldException e, String name, Class cls) throws ClassNotFoundException, NoSuchFieldException {
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			throw e;

		// Interfaces are not handled here.
		if (cls.isInterface())
			throw e;

		// If the class loader is not a RebelClassLoader, just throw the original exception.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			throw e;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just throw the original exception.
		if (!runtime.isReloadable(cls))
			throw e;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		// Load the actual class.
		Class actual = con.loadClass(runtime);
		
		// The walk starts at cls, the most derived class. A non-public match does not end the
		// search, so a public field of the same name further up can still be returned.
		LinkedList hierarchy = getClassHierarchy(cls);
		while (hierarchy.size() > 0) {
			cls = (Class)hierarchy.removeFirst();
			try {
				Field res = cls.getDeclaredField(name);
				if (!Modifier.isPublic(res.getModifiers()))
					continue;
				return res;
			}
			// If not found, try the next class in the hierarchy.
			catch (NoSuchFieldException ex) {
			}
		}
		throw e;
	}
	
	

	/**
	 * Returns the given field if its declaring class still declares it,
	 * otherwise looks it up through the class hierarchy.
	 */
	public static Field getField(Field field, String name, Class cls) throws ClassNotFoundException, NoSuchFieldException {
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return field;

		// Interfaces are not handled here.
		if (cls.isInterface())
			return field;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return field;
		
		// Try the declaring class first and only if that fails go through the hierarchy.
		try {
			// This only checks that the declaring class still has a field of that name. If it
			// does, the original Field is returned unchanged even if its type changed.
			field.getDeclaringClass().getDeclaredField(name);
			return field;
		}
		catch (NoSuchFieldException e) {
			// Only if the declaring class lost the field is the hierarchy searched, and that
			// search throws e if no public field is found.
			return getField(e, name, cls);
		}
	}
	
	
	/**
	 * This method will use the given declared fields also with the new versions declarations.
	 * If the new field has a different type this original field wont be returned but
	 * the new one.
	 */
	public static Field[] getDeclaredFields(Field[] old, Class cls) throws ClassNotFoundException {
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return old;
		
		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return old;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return old;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Create maps with field keys.
		Map oldmap = new HashMap();
		Map newmap = new HashMap();
		
		// Add all the old fields to the map.
		for (int i=0; i<old.length; i++)
			oldmap.put(new FieldKey(old[i]), old[i]);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		// Get the actual class design.
		Class actual = con.loadClass(runtime);
		
		Field[] newfields = actual.getDeclaredFields();
		for (int i=0; i<newfields.length; i++) 
		{
			// serialVersionUID is only kept for java.io.Serializable classes.
			if (serializableClass == null)
				serializableClass = classForName("java.io.Serializable");
			// A field named serialVersionUID from the reloaded class is dropped unless cls is
			// Serializable.
			if (!serializableClass.isAssignableFrom(cls) && newfields[i].getName().equals("serialVersionUID"))
				continue;
			
			newmap.put(new FieldKey(newfields[i]), newfields[i]);
		}
		
		// Keep only the old fields that still exist in the new version.
		oldmap.keySet().retainAll(newmap.keySet());
		// Leave only the fields that are not in the old map.
		newmap.keySet().removeAll(oldmap.keySet());
		
		// At this point we really have the newly created fields only - so
		// just put them into the old map.
		oldmap.putAll(newmap);
		
		// Result array.
		return (Field[])oldmap.values().toArray(new Field[oldmap.values().size()]);
	}
	
	
	/**
	 * This method will use the given field entries also with the new versions declarations.
	 * This will only return the public entries as it should be.
	 */
	public static Field[] getFields(Field[] old, Class cls) {
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return old;
		
		// Create maps with field keys.
		Map oldmap = new HashMap();
		// All classes except the real java.io.Serializable classes should not add these fields anywhere.
		if (serializableClass == null)
			serializableClass = classForName("java.io.Serializable");
		boolean serializable = serializableClass.isAssignableFrom(cls);

		// Add all the old fields to the map.
		for (int i=0; i<old.length; i++) {
			// Hide the __REBEL_* fields.
			if (isRebelField(old[i].getName()))
				continue;
			// The filtering here runs before the loader check, so hidden names and
			// serialVersionUID are removed for every class, not only reloadable ones.
			if (!serializable && old[i].getName().equals("serialVersionUID"))
				continue;
			
			oldmap.put(new FieldKey(old[i]), old[i]);
		}
		
		// Result array.
		Field[] oldres = (Field[])oldmap.values().toArray(new Field[oldmap.values().size()]);
		
		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return oldres;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return oldres;
		
		// Rebuild the result from the whole hierarchy.
		oldmap.clear();
		
		LinkedList hierarchy = getClassHierarchy(cls);
		while (hierarchy.size() > 0) {
			// Walking from the back visits the interfaces first, then Object, and cls last. A more
			// derived class's field with the same FieldKey therefore overwrites an inherited one
			// in the map.
			cls = (Class)hierarchy.removeLast();
				
			// Only the public fields of each class are collected.
			Field[] newfields = cls.getDeclaredFields();
			for (int i=0; i<newfields.length; i++) {
				if (!Modifier.isPublic(newfields[i].getModifiers()))
					continue;
				String name = newfields[i].getName();
				if (isRebelField(name))
					continue;
				if (!serializable && name.equals("serialVersionUID"))
					continue;
				oldmap.put(new FieldKey(newfields[i]), newfields[i]);
			}
		}
		
		// Result array.
		return (Field[])oldmap.values().toArray(new Field[oldmap.values().size()]);
	}

	

	/**
	 * This method will use the given public methods also with the new versions declarations.
	 * This will only return the public entries.
	 */
	public static Method[] getMethods(Class cls, Method[] old) {
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return old;
		
		// Create maps with method signatures.
		Map oldmap = new HashMap();
		
		// Add all the old methods to the map.
		for (int i=0; i<old.length; i++) {
			// We don't add the bypass method here.
			if (old[i].getName().equals("__rebel_bypass__"))
				continue;
			
			// Old methods with equal MethodSignature4 keys collapse into one entry.
			oldmap.put(new MethodSignature4(old[i]), old[i]);
		}
		
		// Result array.
		Method[] oldres = (Method[])oldmap.values().toArray(new Method[oldmap.values().size()]);

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return oldres;
		
		// Get the RebelRuntime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return oldres;
		
		// Rebuild the result from the whole hierarchy.
		oldmap.clear();
		
		LinkedList hierarchy = getClassHierarchy(cls);
		while (hierarchy.size() > 0) {
			// As with fields, the walk runs from the back, so a declaration in a more derived
			// class replaces an inherited one with the same MethodSignature4.
			cls = (Class)hierarchy.removeLast();
			
			// Only the public methods of each class are collected.
			Method[] newfields = cls.getDeclaredMethods();
			for (int i=0; i<newfields.length; i++) {
				if (!Modifier.isPublic(newfields[i].getModifiers()))
					continue;
				oldmap.put(new MethodSignature4(newfields[i]), newfields[i]);
			}
		}
		
		// Result array.
		return (Method[])oldmap.values().toArray(new Method[oldmap.values().size()]);
	}
	
	
	/**
	 * This method will use the given declared methods also with the new versions declarations.
	 * If the new method has a different return type this original method wont be returned but
	 * the new one.
	 */
	public static Method[] getDeclaredMethods(Class cls, Method[] old) throws ClassNotFoundException {
		// Interfaces are handled before the isLoading check, so the bypass method is hidden even
		// while loading. The result is a new array in the original order.
		if (cls.isInterface()) {
			// For interfaces only the bypass method is hidden.
			List list = new ArrayList();
			for (int i=0; i<old.length; i++) {
				if (old[i].getName().equals("__rebel_bypass__"))
					continue;
				list.add(old[i]);
			}
			return (Method[])list.toArray(new Method[list.size()]);
		}
		
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return old;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return old;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return old;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Create maps with method signatures.
		Map oldmap = new HashMap();
		Map newmap = new HashMap();
		
		// Add all the old methods to the map.
		for (int i=0; i<old.length; i++)
			oldmap.put(new MethodSignature4(old[i]), old[i]);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		Class actual = con.loadClass(runtime);
		
		Method[] newfields = actual.getDeclaredMethods();
		for (int i=0; i<newfields.length; i++) {
			// Methods named __init__ in the reloaded class are never reported.
			if (newfields[i].getName().equals("__init__"))
				continue;
			newmap.put(new MethodSignature4(newfields[i]), newfields[i]);
		}
		
		// Keep only the old methods that still exist in the new version.
		oldmap.keySet().retainAll(newmap.keySet());
		// Leave only the methods that are not in the old map.
		newmap.keySet().removeAll(oldmap.keySet());
		
		// At this point we really have the newly created methods only - so
		// just put them into the old map.
		oldmap.putAll(newmap);
		
		return (Method[])oldmap.values().toArray(new Method[oldmap.values().size()]);
	}

	
	/**
	 * Returns the given method if its declaring class still declares it,
	 * otherwise looks it up through the class hierarchy.
	 */
	public static Method getMethod(Class cls, Method def, String name, Class[] parameters) throws ClassNotFoundException, NoSuchMethodException {
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return def;
		
		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return def;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return def;
		
		// If the original declaring class still contains the method then
		// just return it.
		try {
			// Presence in the original declaring class is enough to return def as it is. The
			// hierarchy is searched only after it was removed there.
			def.getDeclaringClass().getDeclaredMethod(name, parameters);
			return def;
		}
		catch (NoSuchMethodException e) {
			// Otherwise search the hierarchy.
			return getMethod(cls, e, name, parameters);
		}
	}
	
	
	/**
	 * Looks up a public method through the class hierarchy, throwing the given
	 * exception if none is found.
	 */
	public static Method getMethod(Class cls, NoSuchMethodException old, String name, Class[] parameters) throws ClassNotFoundException, NoSuchMethodException 
	{
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			throw old;

		// Interfaces are not handled here.
		if (cls.isInterface())
			throw old;

		// If the class loader is not a RebelClassLoader, just throw the original exception.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			throw old;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just throw the original exception.
		if (!runtime.isReloadable(cls))
			throw old;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		LinkedList hierarchy = getClassHierarchy(cls);
		while (hierarchy.size() > 0) {
			cls = (Class)hierarchy.removeFirst();
			try {
				// Only a public method matches.
				Method res = cls.getDeclaredMethod(name, parameters);
				// A non-public method with this name and these parameters is skipped and the
				// search goes on up the hierarchy.
				if (!Modifier.isPublic(res.getModifiers()))
					continue;
				return res;
			}
			// If not found, try the next class in the hierarchy.
			catch (NoSuchMethodException ex) {
			}
		}
		throw old;
	}
		

	/**
	 * This method will use the given declared method also with the new versions declarations.
	 * If the new method has a different return type this original method wont be returned but
	 * the new one.
	 */
	public static Method getDeclaredMethod(Class cls, Method def, String name, Class[] parameters) throws ClassNotFoundException, NoSuchMethodException 
	{
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			return def;

		// Interfaces are not handled here.
		if (cls.isInterface())
			return def;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			return def;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just return the original data.
		if (!runtime.isReloadable(cls))
			return def;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		// Get the actual class declaration.
		Class actual = con.loadClass(runtime);
		
		
		// First try with the extra __RS__ suffix, then the plain name, and
		// finally with the class as an extra first parameter.
		try {
			// The lookup order is name with the "__RS__" suffix, then the plain name, then cls
			// prepended to the parameters. A match returns def when its return type is unchanged,
			// so callers keep the Method they already hold. The reloaded method is returned only
			// when the return type differs.
			Method res = actual.getDeclaredMethod(name + "__RS__", parameters);
			if (!def.getReturnType().equals(res.getReturnType()))
				return res;
			return def;
		}
		catch (NoSuchMethodException e) {
			try {
				Method res = actual.getDeclaredMethod(name, parameters);
				if (!def.getReturnType().equals(res.getReturnType()))
					return res;
				return def;
			}
			// If not found, try with the class as the first parameter ...
			catch (NoSuchMethodException ex) {
				// Null parameters count as an empty list. For name "foo" with parameters (int),
				// this tries foo(cls, int).
				if (parameters == null)
					parameters = new Class[] { };
				Class[] newsig = new Class[parameters.length + 1];
				newsig[0] = cls;
				System.arraycopy(parameters, 0, newsig, 1, parameters.length);
				// If this third lookup also fails, the NoSuchMethodException from the reloaded
				// class propagates, not one tied to def.
				Method res = actual.getDeclaredMethod(name, newsig);
				if (def.getReturnType().equals(res.getReturnType()))
					return def;
				return res;
			}
		}
	}
	

	
	/**
	 * Looks up the declared method in the reloaded class, throwing the given
	 * exception if it cannot be resolved.
	 */
	public static Method getDeclaredMethod(Class cls, NoSuchMethodException old, String name, Class[] parameters) throws ClassNotFoundException, NoSuchMethodException 
	{
		// If we are already in RebelClassLoader loading, we can't handle this anyway.
		if (LoadingState.isLoading())
			throw old;

		// Interfaces are not handled here.
		if (cls.isInterface())
			throw old;

		// If the class loader is not a RebelClassLoader, just throw the original exception.
		if (!RebelClassLoaders.isRebelClassLoader(cls.getClassLoader()))
			throw old;
		
		// Get runtime.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
		
		// Check if this class is reloadable and if not, just throw the original exception.
		if (!runtime.isReloadable(cls))
			throw old;
		
		// Check and reload.
		RebelRuntime.checkAndReload(cls);
		
		// Get the class type.
		ClassType con = runtime.findDescriptor(cls);
		
		// Get the actual class declaration.
		Class actual = con.loadClass(runtime);
		
		// First try with the extra __RS__ suffix, then the plain name, and
		// finally with the class as an extra first parameter.
		try {
			// The suffixed name is tried before the plain name, so when both exist the suffixed
			// one wins.
			Method res = actual.getDeclaredMethod(name + "__RS__", parameters);
			return res;
		}
		catch (NoSuchMethodException e) {
			// Just ignore this and continue normally.
		}

		try {
			Method res = actual.getDeclaredMethod(name, parameters);
			return res;
		}
		// If not found, try with the class as the first parameter ...
		catch (NoSuchMethodException ex) {
			if (parameters == null)
				parameters = new Class[] { };
			// Example: parameters (String, int) become (cls, String, int).
			Class[] newsig = new Class[parameters.length + 1];
			newsig[0] = cls;
			System.arraycopy(parameters, 0, newsig, 1, parameters.length);
			try {
				Method res = actual.getDeclaredMethod(name, newsig);
				return res;
			}
			catch (NoSuchMethodException exx) {
				// Just ignore this and continue normally with the original exception.
			}
		}
		
		// When all three lookups fail, the caller's own exception instance is rethrown, and the
		// intermediate ones are dropped.
		throw old;
	}
	

	
	/**
	 * Looks up the runtime's member entry for a method of a versioned ($$M$) class.
	 */
	private static MemberHolder getMethodCache(Method method) throws ClassNotFoundException {
		// While this runs, the methods in this class that check isLoading take their early exits
		// and return the original data. The finally block clears the state even if the lookup
		// throws.
		LoadingState.startLoading();
		
		try {
			// Helper vars.
			Class cls = method.getDeclaringClass();
			Class[] parami = method.getParameterTypes();
			
			// Get runtime.
			RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(cls.getClassLoader()).getRebelRuntime();
			
			// Create method descriptor.
			StringBuffer methodesc = new StringBuffer();
	
			// The descriptor is "(", then each parameter's JavaType descriptor in order, then ")"
			// and the return type's descriptor. A method with no parameters gives "()" followed by
			// the return descriptor.
			methodesc.append("(");
			// Go through all parameters and update the descriptor.
			for (int i=0; i<parami.length; ++i)
				methodesc.append(JavaType.getDescriptor(parami[i]));
			methodesc.append(")");
			methodesc.append(JavaType.getDescriptor(method.getReturnType()));
			
			// Precondition: the declaring class name must contain "$$M$". Otherwise index is -1
			// and substring throws StringIndexOutOfBoundsException. The name is cut before the
			// marker and converted to slash form, so "a.b.C$$M$1" becomes "a/b/C".
			int index = cls.getName().indexOf("$$M$");
			
			// Look up the method in the descriptor of the original class.
			return runtime.getDescriptor(cls.getName().substring(0, index).replace('.', '/')).findMethod(runtime, method.getName(), methodesc.toString());
		}
		finally {
			LoadingState.stopLoading();
		}
	}
	
	
	/**
	 * Checks if the given method belongs to a versioned ($$M$) class.
	 */
	public static boolean isVersionedMethod(Method method) {
		LoadingState.startLoading();
		try {
			String name = method.getDeclaringClass().getName();
			if (name.indexOf("$$M$") != -1)
				return true;
			return false;
		}
		finally {
			LoadingState.stopLoading();
		}
	}
	
	
	/**
	 * The modifiers come from MethodAccessFlags, not from Method.getModifiers.
	 */
	public static boolean isAbstractMethod(Method method) {
		return Modifier.isAbstract(MethodAccessFlags.getModifiers(method));
	}


	/**
	 * Checks if the given field belongs to a versioned ($$M$) class.
	 */
	public static boolean isVersionedField(Field field) {
		LoadingState.startLoading();
		try {
			String name = field.getDeclaringClass().getName();
			if (name.indexOf("$$M$") != -1)
				return true;
			return false;
		}
		finally {
			LoadingState.stopLoading();
		}
	}
	
	
	/**
	 * Invokes a method using JavaRebels registred ClassLoader.
	 */
	public static Invocation invokeReflection(Object target, Object[] params, Method method) throws ClassNotFoundException, NoSuchMethodException {		
		// Get the RebelRuntime of the declaring class.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(method.getDeclaringClass().getClassLoader()).getRebelRuntime();
		// A static method is invoked without a target, and target is ignored in that case.
		if (Modifier.isStatic(method.getModifiers()))
			return runtime.invokeStatic(params, method.getDeclaringClass().getName(), method.getName(), JavaType.getMethodDescriptor(method));
		return runtime.invokeVirtual(target, params, method.getDeclaringClass().getName(), method.getName(), JavaType.getMethodDescriptor(method));
	}
	
	
	/**
	 * Checks if the class has the public __rebel_bypass__ method.
	 */
	public static boolean hasRebelBypass(Class declarer) {
		LoadingState.startLoading();
		try {
			// This looks up the public __rebel_bypass__(Object[], String, String, String), and
			// getMethod also finds it when it is inherited. The argument expressions run left to
			// right, so the first String argument fills stringClass and the other two reuse it.
			declarer.getMethod("__rebel_bypass__", objectArrayClass == null? objectArrayClass = classForName("[Ljava.lang.Object;") : objectArrayClass, stringClass == null? stringClass = classForName("java.lang.String"):stringClass, stringClass == null? stringClass = classForName("java.lang.String"):stringClass, stringClass == null? stringClass = classForName("java.lang.String"):stringClass);
			return true;
		}
		catch (NoSuchMethodException e) {
			return false;
		}
		finally {
			LoadingState.stopLoading();
		}
	}

	
	/**
	 * Returns the method modifiers as known to the RebelRuntime.
	 */
	public static int getMethodModifiers(int value, Method method) throws ClassNotFoundException {
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return value;
		
		// Versioned methods use the runtime's member entry.
		if (RebelReflection.isVersionedMethod(method)) {
			MemberHolder holder = getMethodCache(method);
			// With no entry in the runtime, the modifiers reflection gave are kept.
			if (holder == null)
				return value;
			return holder.getAccess();
		}
		
		// Return original if not bootstrapped yet.
		RebelRuntime runtime = RebelClassLoaders.getRebelRuntime(method.getDeclaringClass());
		if (runtime == null)
			return value;
		
		// If not reloadable, just return the original data.
		if (runtime.isReloadable(method.getDeclaringClass()))
		{
			// Get the class type.
			ClassType con = runtime.findDescriptor(method.getDeclaringClass());
			// Get the actual signature.
			MethodSignature3 sig = (MethodSignature3) con.getMethodMap(runtime).get(new MethodSignature3(0, method.getName(), JavaType.getMethodDescriptor(method), null));
			if (sig == null)
				return value;
			return sig.getModifiers();
		}
		
		return value;
	}

	
	/**
	 * Returns true if the @method is synthetic method.
	 */
	public static boolean isMethodSynthetic(boolean old, Method method) {
		// Return original if not bootstrapped yet.
		RebelRuntime runtime = RebelClassLoaders.getRebelRuntime(method.getDeclaringClass());
		if (runtime == null)
			return old;
		
		// Methods of reloadable classes are never reported as synthetic.
		if (runtime.isReloadable(method.getDeclaringClass()))
			return false;
		
		return old;
	}
	
	/**
	 * Gets the method name used by the Reflection and Core Reflection.
	 */
	public static String getMethodName(String name, Method method) {
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return name;
		
		LoadingState.startLoading();
		
		try {
			// Start with the original name.
			String newname = method.getName();
			// Everything from "__RS__" on is dropped, so "foo__RS__" reads as "foo". A name
			// without the marker is returned unchanged.
			int index = method.getName().indexOf("__RS__");
			if (index != -1)
				newname = newname.substring(0, index);
			// Return the interned name.
			return newname.intern();
		}
		finally {
			LoadingState.stopLoading();
		}
	}
	
	/**
	 * Returns the original method parameter types also for the $$M methods.
	 */
	public static Class[] getMethodParameterTypes(Class[] old, Method method) throws ClassNotFoundException {
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return old;

		// Only versioned methods have a member entry in the runtime.
		if (!RebelReflection.isVersionedMethod(method))
			return old;

		// Resolve the parameter types from the signature known to the runtime.
		MemberHolder holder = getMethodCache(method);
		// With no entry in the runtime, the parameter types reflection gave are kept.
		if (holder == null)
			return old;
		// The parameter types come from the signature held by the runtime and are resolved through
		// the declaring class's loader.
		return ReflectionUtils.resolveClasses(JavaType.getArgumentTypes(holder.getSignature()), method.getDeclaringClass().getClassLoader());
	}

	
	/**
	 * Gets the field value using JavaRebels registred ClassLoader.
	 */
	public static Object getField(Object target, Field field) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
		// A static field is read by name from its declaring class. setAccessible lets non-public
		// statics be read, and the null target is what Field.get requires for statics. Instance
		// fields go through the runtime, keyed by internal class name, field name and type
		// descriptor.
		if (Modifier.isStatic(field.getModifiers())) {
			Class cls = field.getDeclaringClass();
			LoadingState.startLoading();
			try {
				Field actual = cls.getDeclaredField(field.getName());
				actual.setAccessible(true);
				// The null target is required because this branch is only for static fields.
				return (actual.get((Object)null));
			}
			finally {
				LoadingState.stopLoading();
			}
		}

		// Get the RebelRuntime of the declaring class.
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader()).getRebelRuntime();
		return runtime.getFieldValue(target, JavaType.getInternalName(field.getDeclaringClass()), field.getName(), JavaType.getDescriptor(field.getType()));
	}

	
	/**
	 * Sets the field value using JavaRebels registred ClassLoader.
	 */
	public static void setField(Object target, Object value, Field field) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
		// Static fields are written directly with a null target, and instance fields are written
		// through the runtime, as in getField.
		if (Modifier.isStatic(field.getModifiers())) {
			Class cls = field.getDeclaringClass();
			LoadingState.startLoading();
			try {
				Field actual = cls.getDeclaredField(field.getName());
				actual.setAccessible(true);
				actual.set((Object)null, value);
			}
			finally {
				LoadingState.stopLoading();
			}
		}
		else {
			// Get the RebelRuntime of the declaring class.
			RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader()).getRebelRuntime();
			runtime.setFieldValue(target, value, JavaType.getInternalName(field.getDeclaringClass()), field.getName(), JavaType.getDescriptor(field.getType()));
		}
	}
	
	
	/**
	 * Gets the field modifiers using JavaRebels registred ClassLoader.
	 */
	public static int getFieldModifiers(int def, Field field) throws ClassNotFoundException {
		// If RebelClassLoader is not given yet it means we are still loading.
		if (LoadingState.isLoading())
			return def;

		// If the class loader is not a RebelClassLoader, just return the original information.
		if (!RebelClassLoaders.isRebelClassLoader(field.getDeclaringClass().getClassLoader()))
			return def;
		
		RebelRuntime runtime = RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader()).getRebelRuntime();
		
		// If not reloadable, just return the original.
		if (!runtime.isReloadable(field.getDeclaringClass()))
			return def;
		
		// Get class type.
		ClassType con = runtime.findDescriptor(field.getDeclaringClass());
		
		// And now the actual data.
		Class actual = con.loadClass(runtime);
		try {
			// The modifiers come from the reloaded class. If the field no longer exists there, the
			// original value stays.
			return (actual.getDeclaredField(field.getName()).getModifiers());
		}
		catch (NoSuchFieldException e) {
			// Just return the original if this fails.
			return def;
		}
	}
	
	
	
	
	
	
	
	/**
	 * Gets a Class for the given name.
	 */
	static Class classForName(String name)
	{
		try 
		{
			// This uses the one-argument Class.forName, so the class is looked up through the
			// loader that defined this class.
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) 
		{
			// A failed load becomes an Error, so the cache fills that sit inside expressions do
			// not need to declare ClassNotFoundException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
