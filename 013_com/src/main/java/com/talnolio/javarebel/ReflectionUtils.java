package com.talnolio.javarebel;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Static helpers only. Being abstract, the class is never instantiated directly.
 */
public abstract class ReflectionUtils {
	/**
	 * Primitive types
	 */
	static Class[] primitiveTypes = new Class[] {
		Boolean.TYPE,
		Byte.TYPE,
		Character.TYPE,
		Short.TYPE,
		Integer.TYPE,
		Long.TYPE,
		Float.TYPE,
		Double.TYPE
	};

	/**
	 * The name of the RebelHost class.
	 */
	public static final String rebelHostClassName;
	static Class rebelHostClass;

	static {
		try {
			// A failed lookup becomes NoClassDefFoundError, so initialization of this class fails
			// rather than leaving the final field unset.
			rebelHostClass = Class.forName("com.talnolio.javarebel.RebelHost");
		} catch (ClassNotFoundException e) {
			// this should never happen
			throw new NoClassDefFoundError(e.getMessage());
		}
		rebelHostClassName = TypeDescriptor.getDescriptor(rebelHostClass);
	}

	/**
	 * The no-argument method descriptor returning the RebelRuntime class.
	 */
	public static final String noArgsBsDescriptor;
	static Class bsClass;

	static {
		try {
			bsClass = Class.forName("com.talnolio.javarebel.RebelRuntime");
		} catch (ClassNotFoundException e) {
			// this should never happen
			throw new NoClassDefFoundError(e.getMessage());
		}

		// Shape is "()L" + TypeDescriptor.getDescriptor(bsClass) + ";".
		noArgsBsDescriptor = new StringBuffer().append("()L").append(TypeDescriptor.getDescriptor(bsClass)).append(";").toString();
	}

	/**
	 * Get classnames (using the descriptor convention) for the given classes
	 */
	public static String[] getClassNames(Class[] cls) {
		String[] res = new String[cls.length];

		// Fills from the end, but each slot keeps the index of its input class, so the order
		// matches cls.
		for (int i = cls.length - 1; i >= 0; i--) {
			res[i] = TypeDescriptor.getDescriptor(cls[i]);
		}
		return res;
	}

	/**
	 * Tranform an array of TypeDescriptor to their corresponding classes
	 * @param descriptors The TypeDescriptors
	 * @param loader The classloader to use for loading the classes
	 * @return The actual classes
	 */
	public static Class[] toClasses(TypeDescriptor[] descriptors, ClassLoader loader) {
		// The first class that cannot be loaded aborts the whole conversion with an unchecked
		// RebelWrapperException.
		Class[] result = new Class[descriptors.length];
		
		for (int i = 0; i < descriptors.length; i++) {
			try {
				result[i] = toClass(descriptors[i], loader);
			} catch (ClassNotFoundException e) {
				throw new RebelWrapperException(e);
			}
		}
		
		return result;
	}

	/**
	 * Tranform a TypeDescriptor to its corresponding class
	 * @param descriptor The TypeDescriptor to transform.
	 * @param loader The classloader to use for loading the class
	 * @return The actual class
	 */
	public static Class toClass(TypeDescriptor descriptor, ClassLoader loader) throws ClassNotFoundException {
		// object type
		if (descriptor.getSort() == 10) {
			return loader.loadClass(descriptor.getClassName());
		}
		
		// array type
		if (descriptor.getSort() == 9) {
			// The element type is resolved first, then wrapped once per dimension. For int[][]
			// this gives int, then int[], then int[][].
			Class componentClass = toClass(descriptor.getElementType(), loader);
			
			for (int i = 0; i < descriptor.getDimensions(); i++) {
				componentClass = Array.newInstance(componentClass, 0).getClass();
			}
			
			return componentClass;
		}
		
		// void type
		if (descriptor.getSort() == 0) {
			return void.class;
		}
		
		// Any other sort is looked up by primitive name. An unmatched name yields null, not an
		// exception.
		return findPrimitive(descriptor.getClassName());
	}
	
	/**
	 * For primitive types, returns the corresponding primitive class. For
	 * non-primitive types, returns null.
	 * @param name Name of the type.
	 * @return The class of a primitive type or null for non-primitives.
	 */
	public static Class findPrimitive(String name) {
		Class result = null;

		// Every primitive name is at most 7 characters, so longer names skip the scan. void is not
		// in primitiveTypes.
		if (name.length() <= 8) {
			for (int i = 0; i < primitiveTypes.length; i++) {
				Class primitive = primitiveTypes[i];

				if (primitive.getName().equals(name)) {
					result = primitive;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Get hierarchy of parents of a class as a list, starting from the class itself
	 * and walking up the superclasses.
	 * @param interfacesIncluded Should interfaces also be included the parent list
	 * @param cls Base class. First element in the result list is always this class
	 * @return List containing base class and all of its super classes
	 */
	public static LinkedList getHierarchy(boolean interfacesIncluded, Class cls) {
		// With interfaces, each class is followed breadth-first by its interfaces and their
		// superinterfaces before the next superclass. An interface reachable by two paths appears
		// twice.
		LinkedList hierarchy = new LinkedList();

		// Plain old class-hierarchy traversion
		for (Class parent = cls; parent != null; parent = parent.getSuperclass()) {
			if (interfacesIncluded) {
				// Each class is followed by its interfaces, collected
				// breadth-first through a pending queue
				LinkedList pendingInterfaces = new LinkedList();
				pendingInterfaces.add(parent);
	
				while (pendingInterfaces.size() > 0) {
					Class pending = (Class)pendingInterfaces.removeFirst();
					hierarchy.add(pending);
					Class[] interfaces = pending.getInterfaces();
	
					for (int i = 0; i < interfaces.length; i++) {
						pendingInterfaces.add(interfaces[i]);
					}
				}
			} else {
				// If interfaces aren't included, just add the parent
				// and continue with next iteration
				hierarchy.add(parent);
			}
		}
		return hierarchy;
	}

	/**
	 * Compares the name up to the last dot, so a.B$C is in package a. Two default-package classes
	 * match; one default and one named never do.
	 */
	public static boolean isSamePackage(Class a, Class b) {
		int lastDotA = a.getName().lastIndexOf('.');
		int lastDotB = b.getName().lastIndexOf('.');
		
		if (lastDotA != -1 && lastDotB != -1) {
			String packageA = a.getName().substring(0, lastDotA);
			String packageB = b.getName().substring(0, lastDotB);
			return packageA.equals(packageB);
		} else if (lastDotA == lastDotB) {
			// Default packages
			return true;
		}
		
		return false;
	}
	
	/**
	 * owner is in slash form. Managed classes are checked against their recorded method infos.
	 * Others are checked by reflection. Missing classes are logged and turned into
	 * RedefinitionException.
	 */
	public static boolean hasConstructor(ClassInfoSource source, String owner, String desc) throws RedefinitionException {
		try {
			Class cls = source.getClassLoader().loadClass(owner.replace('/', '.'));
			
			if (source.isManaged(cls)) {
				return source.getClassInfo(cls).getAllMethodInfos(source).containsKey(new MethodInfo(0, "<init>", desc, null));
			} else {
				Class[] parameterTypes = toClasses(TypeDescriptor.getArgumentTypes(desc), source.getClassLoader());
				
				try {
					// getConstructor finds only public constructors, so a non-public match returns
					// false.
					cls.getConstructor(parameterTypes);
					return true;
				} catch (NoSuchMethodException res) {
					// ok
				}
				
				return false;
			}
		} catch (NoClassDefFoundError e) {
			RebelLog.echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage());
			RebelLog.error(e);
			throw new RedefinitionException();
		} catch (ClassNotFoundException e) {
			RebelLog.echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage());
			RebelLog.error(e);
			throw new RedefinitionException();
		}
	}

	/**
	 * The return type must match too, since bytecode allows methods that differ only in return
	 * type. The message looks like "void a.B.m(int)".
	 */
	public static Method findMethod(Class klass, String name, Class[] parameterTypes, Class retType) throws NoSuchMethodException {
		// Only the methods declared by the class itself are searched,
		// not the inherited ones
		Method[] all = klass.getDeclaredMethods();
		
		for (int i = 0; i < all.length; i++) {
			Method method = all[i];
			
			if (method.getName().equals(name)
			 && Arrays.equals(method.getParameterTypes(), parameterTypes)
			 && method.getReturnType().equals(retType)) {
				return method;
			}
		}
		
		throw new NoSuchMethodException(retType.getName() + " " + klass.getName() + "." + name + describeParameters(parameterTypes));
	}

	/**
	 * For {int, String} this gives "(int, java.lang.String)". A null array gives "()", and a null
	 * element is written as "null".
	 */
	static String describeParameters(Class[] params) {
		StringBuffer buf = new StringBuffer();
		buf.append("(");
		
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				
				Class param = params[i];
				buf.append(param == null ? "null" : param.getName());
			}
		}
		
		buf.append(")");
		return buf.toString();
	}
	/**
	 * Returns the class that owns an accessible method matching name, desc and static-ness, or
	 * null. A managed class whose own infos lack a match, or match with the wrong static-ness,
	 * falls through to the reflective walk.
	 */
	public static Class findMethodOwner(ClassInfoSource source, Class thisClass, String targetClass, String name, String desc, boolean staticAccess) throws RedefinitionException {
		try {
			Class cls = source.getClassLoader().loadClass(targetClass.replace('/', '.'));

			try {
				if (source.isManaged(cls)) {
					MethodInfo mi = (MethodInfo)source.getClassInfo(cls).getMethodInfos(source).get(new MethodInfo(0, name, desc, null));
					
					if (mi != null && Modifier.isStatic(mi.getAccess()) == staticAccess) {
						if (Modifier.isPublic(mi.getAccess())
								 || ((Modifier.isStatic(mi.getAccess())) && Modifier.isProtected(mi.getAccess()))
								 || isSamePackage(thisClass, cls)) {
							return cls;
						} else {
							return null;
						}
					}
				}
				
				// Create the parameter types list
				Class[] parameterTypes = toClasses(TypeDescriptor.getArgumentTypes(desc), source.getClassLoader());
				Class returnType = toClass(TypeDescriptor.getReturnType(desc), source.getClassLoader());

				// Walk up the superclass chain looking for an accessible declaration
				for (; cls != null; cls = cls.getSuperclass()) {
					// A superclass that is neither public nor in thisClass's package is skipped
					// entirely.
					if (Modifier.isPublic(cls.getModifiers()) || isSamePackage(thisClass, cls)) {
						try {
							Method method = findMethod(cls, name, parameterTypes, returnType);
							int access = MethodModifiers.getModifiers(method);
	
							// The first declaration with the right static-ness decides. If it is
							// inaccessible the result is null and no further superclass is tried.
							// Protected counts only when static.
							if (Modifier.isStatic(access) == staticAccess) {
								if (Modifier.isPublic(access)
								 || ((Modifier.isStatic(access)) && Modifier.isProtected(access))
								 || !Modifier.isPrivate(access) && isSamePackage(thisClass, cls)) {
									return cls;
								} else {
									return null;
								}
							}
						} catch (NoSuchMethodException e) {
							// ok
						}
					}
				}

				return null;
			} catch (NoClassDefFoundError e) {
				RebelLog.echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage());
				RebelLog.error(e);
				throw new RedefinitionException();
			}
		} catch (ClassNotFoundException e) {
			RebelLog.echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage());
			RebelLog.error(e);
			throw new RedefinitionException();
		}
	}

	/**
	 * staticContext also decides whether interfaces are searched. The field type is compared by
	 * identity, and the first match on name, type and static-ness decides.
	 */
	public static Class findFieldOwner(Class thisClass, Class targetClass, String name, Class fieldType, boolean staticContext) throws RedefinitionException {
		// Interfaces are searched as well for static fields
		try {
			LinkedList hierarchy = getHierarchy(staticContext, targetClass);

			while (hierarchy.size() > 0) {
				Class cls = (Class)hierarchy.removeFirst();
	
				if (Modifier.isPublic(cls.getModifiers()) || isSamePackage(thisClass, cls)) {
					try {
						// Use getDeclaredField which allows accessing private stuff
						// as well.
						Field field = cls.getDeclaredField(name);
						int access = field.getModifiers();
	
						// Check the field type and static vs. non-static access,
						// then the visibility
						if (field.getType() == fieldType && Modifier.isStatic(access) == staticContext) {
							if (Modifier.isPublic(access)
							 || ((Modifier.isStatic(access)) && Modifier.isProtected(access))
							 || !Modifier.isPrivate(access) && isSamePackage(thisClass, cls)) {
								return cls;
							} else {
								return null;
							}
						}
					} catch (NoSuchFieldException e) {
						// ok
					}
				}
			}
	
			return null;
		} catch (NoClassDefFoundError e) {
			RebelLog.echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage());
			RebelLog.error(e);
			throw new RedefinitionException();
		}
	}

	/**
	 * Get the constructors of the class as a set of MethodInfo.
	 * @param cls The class to be extracted.
	 * @return Set of constructor infos
	 */
	public static Set getConstructorKeys(ClassInfoSource source, Class cls) {
		if (source.isManaged(cls)) {
			// Managed classes use the recorded infos instead of reflection
			Set keys = new HashSet(source.getClassInfo(cls).getAllMethodInfos(source).keySet());

			for (Iterator j = keys.iterator(); j.hasNext();) {
				MethodInfo mi = (MethodInfo)j.next();

				if (!"<init>".equals(mi.getName())) {
					j.remove();
				}
			}

			return keys;
		} else {
			Set result = new HashSet();
			// Declared constructors include non-public ones, unlike getConstructor.
			Constructor[] constructors = cls.getDeclaredConstructors();
			
			for (int i = 0; i < constructors.length; i++) {
				result.add(new MethodInfo(
					  constructors[i].getModifiers()
					, "<init>"
					, TypeDescriptor.getDescriptor(constructors[i])
					, getClassNames(constructors[i].getExceptionTypes())
					));
			}
			
			return result;
		}
	}

	/**
	 * Get set of non-static methods that can be overridden in the class.
	 * @param cls The class to be extracted.
	 * @return Set of method infos
	 */
	public static Set getOverridableMethods(ClassInfoSource source, Class cls) {
		Set result = new HashSet();

		if (source.isManaged(cls)) {
			// This will return static methods as well
			Set keys = new HashSet(source.getClassInfo(cls).getMethodInfos(source).keySet());

			for (Iterator j = keys.iterator(); j.hasNext();) {
				MethodInfo mi = (MethodInfo)j.next();

				if (Modifier.isStatic(mi.getAccess())) {
					j.remove();
				}
			}
			
			return keys;
		} else {
			Class superClass = cls.getSuperclass();
			
			// Add all methods of the superclass first
			// This way if a subclass overrides a method
			// of a superclass, the method keys set will only
			// take up the key of the subclass method
			if ((superClass != null)) {
				// Recurses up to Object, so superclass entries are in place before this class's
				// declarations replace them.
				Set superKeys = getOverridableMethods(source, superClass);
				result.addAll(superKeys);
			}
			
			// Keys that are not final, private or static can be overridden
			Method[] methods = cls.getDeclaredMethods();
			
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				int access = MethodModifiers.getModifiers(method);
				MethodInfo methodInfo = new MethodInfo(access
					, method.getName()
					, TypeDescriptor.getDescriptor(method)
					, getClassNames(method.getExceptionTypes())
					);
	
				// Remove the method from the result map first, just in case
				// it has the same signature which would mean that a super
				// class method entry would be already in the map
				result.remove(methodInfo);
				
				// A redeclaration that is final, private or static removes the inherited entry
				// without adding a new one.
				if (!Modifier.isFinal(access) && !Modifier.isPrivate(access) && !Modifier.isStatic(access)) {
					result.add(methodInfo);
				}
			}

			return result;
		}
	}

	/**
	 * Removes methods whose name starts with ___, abstract and native methods,
	 * and finalize and runFinalizer.
	 * @param keys Set of method infos
	 * @return Set of the remaining method infos
	 */
	public static Set removeNonInheritable(Set keys) {
		Set result = new HashSet(keys);
		// Iterates a second copy so removing from result cannot disturb the iteration. The input
		// set is never changed.
		Set copy = new HashSet(result);

		for (Iterator j = copy.iterator(); j.hasNext();) {
			MethodInfo mi = (MethodInfo)j.next();
			if (mi.getName().startsWith("___") || Modifier.isAbstract(mi.getAccess()) || Modifier.isNative(mi.getAccess()) || mi.getName().equals("finalize") || mi.getName().equals("runFinalizer")) {
				result.remove(mi);
			}
		}
		return result;
	}
	
	/**
	 * Adds klass's type as the last argument and keeps the return type.
	 */
	public static String appendParameter(String klass, String desc) {
		TypeDescriptor[] oldArguments = TypeDescriptor.getArgumentTypes(desc);
		TypeDescriptor[] newArguments = new TypeDescriptor[oldArguments.length + 1];
		System.arraycopy(oldArguments, 0, newArguments, 0, oldArguments.length);
		newArguments[oldArguments.length] = TypeDescriptor.getType(klass);
		return TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), newArguments);
	}
	
	/**
	 * klass is a bare internal name and desc must start with '('. For example, "a/B" and "(I)V"
	 * give "(La/B;I)V".
	 */
	public static String prependReceiverType(String klass, String desc) {
		char[] newDesc = new char[klass.length() + desc.length() + 2];
		newDesc[0] = '(';
		newDesc[1] = 'L';
		System.arraycopy(klass.toCharArray(), 0, newDesc, 2, klass.length());
		newDesc[klass.length() + 2] = ';';
		System.arraycopy(desc.toCharArray(), 1, newDesc, klass.length() + 3, desc.length() - 1);
		return new String(newDesc);
	}
}
