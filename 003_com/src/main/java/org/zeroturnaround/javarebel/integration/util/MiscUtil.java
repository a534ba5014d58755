/*
 * Small shared helpers: identity-based descriptions of objects, classes and class arrays, a
 * null-tolerant array append and equality test, privileged access to the system and thread context
 * class loaders, and the JVM's launch arguments.
 */
package org.zeroturnaround.javarebel.integration.util;

import com.talnolio.javarebel.un;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Miscellaneous utility methods.
 */
public abstract class MiscUtil {

	/**
	 * Builds the class name plus the identity hash in hex, so an overridden toString or hashCode
	 * on o has no effect.
	 */
	public static String identityToString(Object o) {
		if (o == null) return "null";
		return new StringBuffer().append(o.getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(o))).toString();
	}

	public static String identityToString(Class c) {
		if (c == null) return "null";
		// The loader part comes from the Object overload. A class from the bootstrap loader has a
		// null loader, so String gives "java.lang.String@null".
		return new StringBuffer().append(c.getName()).append('@').append(identityToString(c.getClassLoader())).toString();
	}

	public static String identityToString(Class[] cs) {
		if (cs == null) return "null";
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for (int i = 0; i < cs.length; i++) {
			Class c = cs[i];
			buf.append(identityToString(c));
			// Adds the separator only between elements, so {String.class, null} gives
			// "[java.lang.String@null, null]".
			if (i < cs.length - 1) {
				buf.append(", ");
			}
		}
		buf.append("]");
		return buf.toString();
	}
	
	public static String dumpToString(Object o) {
		if (o == null) return "null";
		String clsName = o.getClass().getName();
		// Objects whose classes have these two package prefixes use their own toString, and any
		// other object gets only its identity form.
		if (clsName.startsWith("org.zeroturnaround.javarebel")
				|| clsName.startsWith("com.talnolio.javarebel")) {
			return o.toString();
		}
		return identityToString(o);
	}

	public static String toString(Collection c) {
		return (c == null) ? "null" : toString(c.toArray());
	}

	public static String toString(Object[] array) {
		return un.a(array);
	}

	public static String toString(Object o) {
		return String.valueOf(o);
	}

	/**
	 * The input array is never modified. A null addable returns the same array, and a null or
	 * empty array gives a new one-element array. Otherwise the elements are copied into an array
	 * one longer, with addable at the end.
	 */
	public static Class[] add(Class[] array, Class addable) {
		if (addable == null) {
			return array;
		}
		if (array == null || array.length == 0) {
			return new Class[]{addable};
		}
		Class[] result = new Class[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = addable;
		return result;
	}

	public static ClassLoader getSystemClassLoader() {
		return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return ClassLoader.getSystemClassLoader();
			}
		});
	}

	public static final ClassLoader getContextClassLoader() {
		return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return Thread.currentThread().getContextClassLoader();
			}
		});
	}

	/**
	 * Returns the previous loader so the caller can restore it afterwards, usually in a finally
	 * block.
	 */
	public static final ClassLoader setContextClassLoader(final ClassLoader cl) {
		return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				Thread curThread = Thread.currentThread();
				ClassLoader sav = curThread.getContextClassLoader();
				curThread.setContextClassLoader(cl);
				return sav;
			}
		});
	}
	
	/**
	 * Handles nulls: two nulls are equal, and a null never equals a non-null value.
	 */
	public static boolean objectEquals(Object a, Object b) {
		return (a == b) || (a != null && a.equals(b));
	}

	public static List getVmArguments() {
		try {
			// try to get the raw list of arguments
			Class vmClass = Class.forName("com.ibm.oti.vm.VM");
			Method method = vmClass.getDeclaredMethod("getVMArgs");
			String[] vmArgs = (String[])method.invoke(null);
			return Arrays.asList(vmArgs);
		} catch (Exception e) {
			// ignore
		}
		RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		// The fallback returns the input arguments that the JVM reports through its runtime
		// MXBean.
		return bean.getInputArguments();
	}
}
