package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A Java type. This class can be used to make it easier to manipulate type and
 * method descriptors.
 */
public final class JavaType {

	/**
	 * The <tt>void</tt> type.
	 */
	public final static JavaType VOID = new JavaType(0);

	/**
	 * The sort values 0 to 8 are used directly as case labels in getClassName, appendDescriptor,
	 * getSize and getOpcode, so renumbering them breaks those switches.
	 */
	private static JavaType BOOLEAN = new JavaType(1);

	private static JavaType CHAR = new JavaType(2);

	private static JavaType BYTE = new JavaType(3);

	private static JavaType SHORT = new JavaType(4);

	/**
	 * The <tt>int</tt> type.
	 */
	public final static JavaType INT = new JavaType(5);

	/**
	 * The <tt>float</tt> type.
	 */
	public final static JavaType FLOAT = new JavaType(6);

	/**
	 * The <tt>long</tt> type.
	 */
	public final static JavaType LONG = new JavaType(7);

	/**
	 * The <tt>double</tt> type.
	 */
	public final static JavaType DOUBLE = new JavaType(8);

	/**
	 * The sort of array reference types.
	 */
	private final static int ARRAY = 9;

	/**
	 * The sort of object reference types.
	 */
	private final static int OBJECT = 10;

	/**
	 * The sort of this Java type: 0 (void) to 8 (double) for the primitive
	 * types, {@link #ARRAY ARRAY} or {@link #OBJECT OBJECT}.
	 */
	private final int sort;

	/**
	 * A buffer containing the descriptor of the type. <i>This field is only
	 * used for reference types</i>.
	 */
	private char[] buf;

	/**
	 * The offset of the descriptor of the type in {@link #buf buf}.
	 */

	private int offset;

	/**
	 * The length of the descriptor. <i>This field is only used for reference
	 * types</i>.
	 */
	private int length;

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	private JavaType(int sort) {
		// Primitive types have no buffer. A length of 1 matches their one-character descriptor,
		// which lets getArgumentTypes advance by length for every type.
		this.sort = sort;
		this.length = 1;
	}

	/**
	 * Reference types keep the caller's char array and mark a slice of it. For example, parsing
	 * "(ILjava/lang/String;)V" at offset 2 gives offset 2 and length 18.
	 */
	private JavaType(int sort, char[] buf, int off, int len) {
		this.sort = sort;
		this.buf = buf;
		this.offset = off;
		this.length = len;
	}

	// ------------------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------------------

	/**
	 * Returns the Java type corresponding to the given type descriptor.
	 * 
	 * @param typeDescriptor a field or method type descriptor.
	 */
	public static JavaType getType(final String typeDescriptor) {
		// Only the type at index 0 is parsed, and any characters after it are ignored.
		return parseType(typeDescriptor.toCharArray(), 0);
	}

	/**
	 * Returns the Java type corresponding to the given class.
	 * 
	 * @param c a class.
	 */
	public static JavaType getType(final Class c) {
		// Primitive classes return the shared constants, so those results can be compared with ==.
		// The final else assumes long is the only primitive left.
		if (c.isPrimitive()) {
			if (c == Integer.TYPE) {
				return INT;
			} else if (c == Void.TYPE) {
				return VOID;
			} else if (c == Boolean.TYPE) {
				return BOOLEAN;
			} else if (c == Byte.TYPE) {
				return BYTE;
			} else if (c == Character.TYPE) {
				return CHAR;
			} else if (c == Short.TYPE) {
				return SHORT;
			} else if (c == Double.TYPE) {
				return DOUBLE;
			} else if (c == Float.TYPE) {
				return FLOAT;
			} else { // long
				return LONG;
			}
		} else {
			// Arrays and classes go through their descriptor, so String[] is parsed from
			// "[Ljava/lang/String;".
			return getType(getDescriptor(c));
		}
	}

	/**
	 * Returns the Java type corresponding to the given internal name.
	 * 
	 * @param internalName an internal name.
	 */
	public static JavaType getObjectType(final String internalName) {
		// There are two extra slots for 'L' and ';'. The 16-character "java/lang/String" becomes
		// the 18-character "Ljava/lang/String;".
		if (internalName.startsWith("[")) {
			return getType(internalName);
		}
		char[] buf = new char[internalName.length() + 2];
		buf[0] = 'L';
		buf[buf.length-1] = ';';
		internalName.getChars(0, buf.length - 2, buf, 1);
		return new JavaType(OBJECT, buf, 0, buf.length);
	}

	/**
	 * Returns the Java types corresponding to the argument types of the given
	 * method descriptor.
	 * 
	 * @param methodDescriptor a method descriptor.
	 */
	public static JavaType[] getArgumentTypes(final String methodDescriptor) {
		// The first pass only counts the types so the array can be sized exactly. A descriptor
		// that is malformed or lacks ')' makes these scans run past the end and throw
		// ArrayIndexOutOfBoundsException.
		char[] buf = methodDescriptor.toCharArray();
		// First step: compute the number of argument types in methodDescriptor.
		int numArgumentTypes = 0;
		// Skip the first character, which is always a '('.
		int currentOffset = 1;
		// Parse the argument types and count them.
		while (buf[currentOffset] != ')') {
			// Leading '[' characters belong to the same argument, so "[[I" counts as one type. An
			// 'L' is followed by a skip to just past its ';'.
			while (buf[currentOffset] == '[') {
				currentOffset++;
			}
			if (buf[currentOffset++] == 'L') {
				while (buf[currentOffset++] != ';') {
				}
			}
			++numArgumentTypes;
		}
		// Second step: create a JavaType instance for each argument type.
		JavaType[] argumentTypes = new JavaType[numArgumentTypes];
		// Skip the first character, which is always a '('.
		currentOffset = 1;
		// Parse and create the argument types.
		int currentArgumentTypeOffset = 0;
		while (buf[currentOffset] != ')') {
			argumentTypes[currentArgumentTypeOffset] = parseType(buf,
					currentOffset);
			// The parsed length includes the array prefix and the element, so
			// "[[Ljava/lang/Object;" advances the offset by 20.
			currentOffset += argumentTypes[currentArgumentTypeOffset].length;
			++currentArgumentTypeOffset;
		}
		return argumentTypes;
	}

	/**
	 * Returns the Java type corresponding to the return type of the given
	 * method descriptor.
	 * 
	 * @param methodDescriptor a method descriptor.
	 */
	public static JavaType getReturnType(final String methodDescriptor) {
		char[] buf = methodDescriptor.toCharArray();
		// If there is no ')', indexOf returns -1 and parsing starts at index 0.
		return parseType(buf, methodDescriptor.indexOf(')') + 1);
	}

	/**
	 * Parses a JavaType starting at the given offset and returns it.
	 * 
	 * @param buf a buffer containing a type descriptor.
	 * @param off the offset of this descriptor in the previous buffer.
	 */
	private static JavaType parseType(final char[] buf, final int off) {
		int index = off;
		// Any character not listed here, normally 'L', is treated as an object descriptor and
		// scanned up to ';'.
		switch (buf[index]) {
		case 'V':
			return VOID;
		case 'Z':
			return BOOLEAN;
		case 'C':
			return CHAR;
		case 'B':
			return BYTE;
		case 'S':
			return SHORT;
		case 'I':
			return INT;
		case 'F':
			return FLOAT;
		case 'J':
			return LONG;
		case 'D':
			return DOUBLE;
		case '[':
			// len counts the '[' run and then the element. "[[I" gives 2 and returns length 3,
			// while "[Ljava/lang/String;" reaches the ';' at len 18 and returns length 19.
			int len = 1;
			while (buf[index + len] == '[') {
				++len;
			}
			if (buf[index + len] == 'L') {
				++len;
				while (buf[index + len] != ';') {
					++len;
				}
			}
			return new JavaType(ARRAY, buf, index, len + 1);
		default:
			// Counting starts at 1 to skip 'L', and the returned length includes the ';'.
			len = 1;
			while (buf[index + len] != ';') {
				++len;
			}
			return new JavaType(OBJECT, buf, index, len + 1);
		}
	}

	// ------------------------------------------------------------------------
	// Corresponding type methods
	// ------------------------------------------------------------------------

	/**
	 * Returns the sort of this Java type.
	 * 
	 * @return 0 (void) to 8 (double) for the primitive types,
	 *         {@link #ARRAY ARRAY} or {@link #OBJECT OBJECT}.
	 */
	public final int getSort() {
		return sort;
	}

	/**
	 * Returns the number of dimensions of this array type. This method should
	 * only be used for an array type.
	 */
	public final int getDimensions() {
		// The count starts at 1 because buf[offset] is already the first '['. "[[I" returns 2.
		int i = 1;
		while (buf[offset + i] == '[') {
			++i;
		}
		return i;
	}

	/**
	 * Returns the element type of this array type. This method should only be
	 * used for an array type.
	 */
	public final JavaType getElementType() {
		// The element descriptor starts right after the run of '[' characters.
		return parseType(buf, offset + getDimensions());
	}

	/**
	 * Returns the binary name of the class corresponding to this type. This
	 * method must not be used on method types.
	 * 
	 * @return the binary name of the class corresponding to this type.
	 */
	public final String getClassName() {
		switch (sort) {
		case 0:
			return "void";
		case 1:
			return "boolean";
		case 2:
			return "char";
		case 3:
			return "byte";
		case 4:
			return "short";
		case 5:
			return "int";
		case 6:
			return "float";
		case 7:
			return "long";
		case 8:
			return "double";
		case ARRAY:
			// "[[I" yields "int" followed by one "[]" per dimension, giving "int[][]".
			StringBuffer sb = new StringBuffer(getElementType().getClassName());
			for (int i = getDimensions(); i > 0; --i) {
				sb.append("[]");
			}
			return sb.toString();
		default:
			// The leading 'L' and trailing ';' are stripped and slashes become dots, so
			// "Ljava/lang/String;" gives "java.lang.String".
			return new String(buf, offset + 1, length - 2).replace('/', '.');
		}
	}

	/**
	 * Returns the internal name of the class corresponding to this object type.
	 * The internal name of a class is its fully qualified name (as returned by
	 * Class.getName(), where '.' are replaced by '/'. This method should only be
	 * used for an object type.
	 * 
	 * @return the internal name of the class corresponding to this object type.
	 */
	public final String getInternalName() {
		// The same strip as getClassName, but slashes are kept.
		return new String(buf, offset + 1, length - 2);
	}

	// ------------------------------------------------------------------------
	// Descriptors
	// ------------------------------------------------------------------------

	/**
	 * Returns the descriptor corresponding to this Java type.
	 * 
	 * @return the descriptor corresponding to this Java type.
	 */
	public final String getDescriptor() {
		final StringBuffer buf = new StringBuffer();
		appendDescriptor(buf);
		return buf.toString();
	}

	/**
	 * Returns the descriptor corresponding to the given argument and return
	 * types.
	 * 
	 * @param returnType the return type of the method.
	 * @param argumentTypes the argument types of the method.
	 * @return the descriptor corresponding to the given argument and return
	 *         types.
	 */
	public static String getMethodDescriptor(final JavaType returnType,
			final JavaType[] argumentTypes) {
		final StringBuffer buf = new StringBuffer();
		buf.append('(');
		for (int i = 0; i < argumentTypes.length; ++i) {
			argumentTypes[i].appendDescriptor(buf);
		}
		buf.append(')');
		returnType.appendDescriptor(buf);
		return buf.toString();
	}

	/**
	 * Appends the descriptor corresponding to this Java type to the given
	 * string buffer.
	 * 
	 * @param buf the string buffer to which the descriptor must be appended.
	 */
	private void appendDescriptor(final StringBuffer buf) {
		switch (sort) {
		case 0:
			buf.append('V');
			return;
		case 1:
			buf.append('Z');
			return;
		case 2:
			buf.append('C');
			return;
		case 3:
			buf.append('B');
			return;
		case 4:
			buf.append('S');
			return;
		case 5:
			buf.append('I');
			return;
		case 6:
			buf.append('F');
			return;
		case 7:
			buf.append('J');
			return;
		case 8:
			buf.append('D');
			return;
		default:
			// Arrays and objects both copy their descriptor slice unchanged.
			buf.append(this.buf, offset, length);
			return;
		}
	}

	/**
	 * Returns the JVM internal name of the given class. The JVM internal name
	 * of a class is its fully qualified name (as returned by
	 * Class.getName(), where '.' are replaced by '/'.
	 * 
	 * @param c a class.
	 */
	public static String getInternalName(final Class c) {
		// For array classes, getName already returns a descriptor form, so "[Ljava.lang.String;"
		// becomes "[Ljava/lang/String;".
		return c.getName().replace('.', '/');
	}

	/**
	 * Returns the descriptor corresponding to the given class.
	 * 
	 * @param c an class.
	 */
	public static String getDescriptor(final Class c) {
		StringBuffer buf = new StringBuffer();
		appendClassDescriptor(buf, c);
		return buf.toString();
	}

	/**
	 * Returns the descriptor corresponding to the given constructor.
	 * 
	 * @param c a {@link Constructor Constructor} object.
	 * @return the descriptor of the given constructor.
	 */
	public static String getConstructorDescriptor(final Constructor c) {
		Class[] parameters = c.getParameterTypes();
		StringBuffer buf = new StringBuffer();
		buf.append('(');
		for (int i = 0; i < parameters.length; ++i) {
			appendClassDescriptor(buf, parameters[i]);
		}
		// Constructors always return void, so the return part is fixed as "V".
		return buf.append(")V").toString();
	}

	/**
	 * Returns the descriptor corresponding to the given method.
	 * 
	 * @param m a {@link Method Method} object.
	 * @return the descriptor of the given method.
	 */
	public static String getMethodDescriptor(final Method m) {
		Class[] parameters = m.getParameterTypes();
		StringBuffer buf = new StringBuffer();
		buf.append('(');
		for (int i = 0; i < parameters.length; ++i) {
			appendClassDescriptor(buf, parameters[i]);
		}
		buf.append(')');
		appendClassDescriptor(buf, m.getReturnType());
		return buf.toString();
	}

	/**
	 * Appends the descriptor of the given class to the given string buffer.
	 * 
	 * @param buf the string buffer to which the descriptor must be appended.
	 * @param c the class whose descriptor must be computed.
	 */
	private static void appendClassDescriptor(final StringBuffer buf, final Class c) {
		String name;
		Class d = c;
		// Each pass peels one array dimension and appends one '['. The loop ends at a primitive,
		// which appends its letter and returns, or at a class, which falls through to the 'L'
		// form. int[][] gives "[[I".
		while (true) {
			if (d.isPrimitive()) {
				char car;
				if (d == Integer.TYPE) {
					car = 'I';
				} else if (d == Void.TYPE) {
					car = 'V';
				} else if (d == Boolean.TYPE) {
					car = 'Z';
				} else if (d == Byte.TYPE) {
					car = 'B';
				} else if (d == Character.TYPE) {
					car = 'C';
				} else if (d == Short.TYPE) {
					car = 'S';
				} else if (d == Double.TYPE) {
					car = 'D';
				} else if (d == Float.TYPE) {
					car = 'F';
				} else { // long
					car = 'J';
				}
				buf.append(car);
				return;
			} else {
				if (d.isArray()) {
					buf.append('[');
					d = d.getComponentType();
				} else {
					break;
				}
			}
		}
		buf.append('L');
		name = d.getName();
		int len = name.length();
		for (int i = 0; i < len; ++i) {
			char car = name.charAt(i);
			// Only '.' is replaced, so '$' in nested class names is kept.
			buf.append(car == '.' ? '/' : car);
		}
		buf.append(';');
	}

	// ------------------------------------------------------------------------
	// Instruction helpers
	// ------------------------------------------------------------------------

	/**
	 * Returns the size of values of this type. This method must not be used for
	 * method types.
	 * 
	 * @return the size of values of this type.
	 */
	public final int getSize() {
		// long and double take two local variable or stack slots. Every other sort, including
		// void, reports 1.
		return sort == 7 || sort == 8 ? 2 : 1;
	}

	/**
	 * Returns a JVM instruction opcode adapted to this Java type. This method
	 * must not be used for method types.
	 * 
	 * @param opcode a JVM instruction opcode. This opcode must be one of ILOAD,
	 *            ISTORE, IALOAD, IASTORE, IADD, ISUB, IMUL, IDIV, IREM, INEG,
	 *            ISHL, ISHR, IUSHR, IAND, IOR, IXOR and IRETURN.
	 * @return an opcode that is similar to the given opcode, but adapted to
	 *         this Java type. For example, if this type is <tt>float</tt> and
	 *         <tt>opcode</tt> is IRETURN, this method returns FRETURN.
	 */
	public final int getOpcode(final int opcode) {
		// Array loads and stores need separate opcodes for boolean, byte, char and short, while
		// other instructions treat those types as int. The offsets follow the JVM opcode order
		// IALOAD 46, LALOAD 47, FALOAD 48, DALOAD 49, AALOAD 50, BALOAD 51, CALOAD 52, SALOAD 53.
		// boolean and byte share BALOAD.
		if (opcode == Opcodes.IALOAD || opcode == Opcodes.IASTORE) {
			switch (sort) {
			case 1:
			case 3:
				return opcode + 5; // BALOAD - IALOAD
			case 2:
				return opcode + 6; // CALOAD - IALOAD
			case 4:
				return opcode + 7; // SALOAD - IALOAD
			case 5:
				return opcode;
			case 6:
				return opcode + 2; // FALOAD - IALOAD
			case 7:
				return opcode + 1; // LALOAD - IALOAD
			case 8:
				return opcode + 3; // DALOAD - IALOAD
			default:
				return opcode + 4; // AALOAD - IALOAD
			}
		} else {
			switch (sort) {
			case 0:
				// For IRETURN this gives 172 + 5 = 177, which is RETURN.
				return opcode + 5; // RETURN - IRETURN
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return opcode;
			case 6:
				return opcode + 2; // FRETURN - IRETURN
			case 7:
				return opcode + 1; // LRETURN - IRETURN
			case 8:
				return opcode + 3; // DRETURN - IRETURN
			default:
				return opcode + 4; // ARETURN - IRETURN
			}
		}
	}

	// ------------------------------------------------------------------------
	// Equals, hashCode and toString
	// ------------------------------------------------------------------------

	/**
	 * Tests if the given object is equal to this type.
	 * 
	 * @param o the object to be compared to this type.
	 * @return <tt>true</tt> if the given object is equal to this type.
	 */
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof JavaType)) {
			return false;
		}
		JavaType t = (JavaType) o;
		if (sort != t.sort) {
			return false;
		}
		// References can live in different buffers at different offsets, so their descriptor
		// characters are compared one by one. Primitives are equal by sort alone.
		if (sort == OBJECT || sort == ARRAY) {
			if (length != t.length) {
				return false;
			}
			int begin = offset;
			int end = begin + length;
			for (int i = begin, j = t.offset; i < end; i++, j++) {
				if (buf[i] != t.buf[j]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns a hash code value for this type.
	 * 
	 * @return a hash code value for this type.
	 */
	public final int hashCode() {
		// The hash uses the same characters that equals compares, so equal types hash alike.
		// Overflow simply wraps around.
		int hc = 13 * sort;
		if (sort == OBJECT || sort == ARRAY) {
			int begin = offset, end = begin + length;
			for (int i = begin; i < end; i++) {
				hc = 17 * (hc + buf[i]);
			}
		}
		return hc;
	}

	/**
	 * Returns a string representation of this type.
	 * 
	 * @return the descriptor of this type.
	 */
	public final String toString() {
		return getDescriptor();
	}

}
