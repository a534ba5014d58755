package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A Java type as it stands in class files: a field type, an array, an object type given by its
 * internal name, or a method type. It is held as its descriptor; the sort tells which kind it is.
 * ClassReader hands class and method-type constants over as instances of this class, and
 * visitLdcInsn takes them back.
 */
public final class TypeDescriptor {

  public static final int VOID = 0;
  public static final int BOOLEAN = 1;
  public static final int CHAR = 2;
  public static final int BYTE = 3;
  public static final int SHORT = 4;
  public static final int INT = 5;
  public static final int FLOAT = 6;
  public static final int LONG = 7;
  public static final int DOUBLE = 8;
  public static final int ARRAY = 9;
  public static final int OBJECT = 10;
  public static final int METHOD = 11;

  public static final TypeDescriptor VOID_TYPE = new TypeDescriptor(VOID, "V");
  public static final TypeDescriptor BOOLEAN_TYPE = new TypeDescriptor(BOOLEAN, "Z");
  public static final TypeDescriptor CHAR_TYPE = new TypeDescriptor(CHAR, "C");
  public static final TypeDescriptor BYTE_TYPE = new TypeDescriptor(BYTE, "B");
  public static final TypeDescriptor SHORT_TYPE = new TypeDescriptor(SHORT, "S");
  public static final TypeDescriptor INT_TYPE = new TypeDescriptor(INT, "I");
  public static final TypeDescriptor FLOAT_TYPE = new TypeDescriptor(FLOAT, "F");
  public static final TypeDescriptor LONG_TYPE = new TypeDescriptor(LONG, "J");
  public static final TypeDescriptor DOUBLE_TYPE = new TypeDescriptor(DOUBLE, "D");
  /** The type of a return address (JSR/RET) in data flow analysis: void, as the class-file library has it. */
  public static final TypeDescriptor RETURN_ADDRESS_TYPE = VOID_TYPE;

  private static final String PRIMITIVE_DESCRIPTORS = "VZCBSIFJD";

  private final int sort;
  private final String descriptor;

  private TypeDescriptor(int sort, String descriptor) {
    this.sort = sort;
    this.descriptor = descriptor;
  }

  /** The type of a field or method descriptor. */
  public static TypeDescriptor getType(String descriptor) {
    return typeAt(descriptor, 0, descriptor.length());
  }

  public static TypeDescriptor getType(Class<?> c) {
    return getType(getDescriptor(c));
  }

  public static TypeDescriptor getType(Method m) {
    return getMethodType(getMethodDescriptor(m));
  }

  /** The object or array type of an internal name such as java/lang/String or [I. */
  public static TypeDescriptor getObjectType(String internalName) {
    if (internalName.charAt(0) == '[') {
      return new TypeDescriptor(ARRAY, internalName);
    }
    return new TypeDescriptor(OBJECT, "L" + internalName + ";");
  }

  public static TypeDescriptor getMethodType(String methodDescriptor) {
    return new TypeDescriptor(METHOD, methodDescriptor);
  }

  public static TypeDescriptor getMethodType(TypeDescriptor returnType, TypeDescriptor... argumentTypes) {
    return getMethodType(getMethodDescriptor(returnType, argumentTypes));
  }

  public static TypeDescriptor[] getArgumentTypes(String methodDescriptor) {
    List<TypeDescriptor> args = new ArrayList<TypeDescriptor>();
    int pos = 1;
    while (methodDescriptor.charAt(pos) != ')') {
      int end = endOfField(methodDescriptor, pos);
      args.add(typeAt(methodDescriptor, pos, end));
      pos = end;
    }
    return args.toArray(new TypeDescriptor[args.size()]);
  }

  public static TypeDescriptor[] getArgumentTypes(Method m) {
    Class<?>[] params = m.getParameterTypes();
    TypeDescriptor[] types = new TypeDescriptor[params.length];
    for (int i = 0; i < params.length; i++) {
      types[i] = getType(params[i]);
    }
    return types;
  }

  public static TypeDescriptor getReturnType(String methodDescriptor) {
    int start = methodDescriptor.indexOf(')') + 1;
    return typeAt(methodDescriptor, start, methodDescriptor.length());
  }

  public static TypeDescriptor getReturnType(Method m) {
    return getType(m.getReturnType());
  }

  public static String getInternalName(Class<?> c) {
    return c.getName().replace('.', '/');
  }

  public static String getDescriptor(Class<?> c) {
    StringBuilder sb = new StringBuilder();
    appendDescriptor(sb, c);
    return sb.toString();
  }

  public static String getConstructorDescriptor(Constructor<?> c) {
    StringBuilder sb = new StringBuilder("(");
    for (Class<?> p : c.getParameterTypes()) {
      appendDescriptor(sb, p);
    }
    return sb.append(")V").toString();
  }

  public static String getMethodDescriptor(TypeDescriptor returnType, TypeDescriptor... argumentTypes) {
    StringBuilder sb = new StringBuilder("(");
    for (TypeDescriptor t : argumentTypes) {
      sb.append(t.descriptor);
    }
    return sb.append(')').append(returnType.descriptor).toString();
  }

  public static String getMethodDescriptor(Method m) {
    StringBuilder sb = new StringBuilder("(");
    for (Class<?> p : m.getParameterTypes()) {
      appendDescriptor(sb, p);
    }
    sb.append(')');
    appendDescriptor(sb, m.getReturnType());
    return sb.toString();
  }

  /** A key for a method made of its name and descriptor, the same for overriding methods. */
  public static String methodKey(Method m) {
    return m.getName() + getMethodDescriptor(m);
  }

  /**
   * The sizes in slots of the arguments (this included) shifted left by two, or-ed with the size
   * of the return value.
   */
  public static int getArgumentsAndReturnSizes(String methodDescriptor) {
    int argSize = 1;
    for (TypeDescriptor t : getArgumentTypes(methodDescriptor)) {
      argSize += t.getSize();
    }
    return argSize << 2 | getReturnType(methodDescriptor).getSize();
  }

  public int getSort() {
    return sort;
  }

  public int getDimensions() {
    int n = 0;
    while (descriptor.charAt(n) == '[') {
      n++;
    }
    return n;
  }

  public TypeDescriptor getElementType() {
    return getType(descriptor.substring(getDimensions()));
  }

  /** The Java name: int, java.lang.String, java.lang.String[]. */
  public String getClassName() {
    switch (sort) {
      case VOID: return "void";
      case BOOLEAN: return "boolean";
      case CHAR: return "char";
      case BYTE: return "byte";
      case SHORT: return "short";
      case INT: return "int";
      case FLOAT: return "float";
      case LONG: return "long";
      case DOUBLE: return "double";
      case ARRAY:
        StringBuilder sb = new StringBuilder(getElementType().getClassName());
        for (int i = getDimensions(); i > 0; i--) {
          sb.append("[]");
        }
        return sb.toString();
      case OBJECT:
        return getInternalName().replace('/', '.');
      default:
        throw new AssertionError("no class name for a method type: " + descriptor);
    }
  }

  /** The internal name of an object type, or the descriptor of an array type. */
  public String getInternalName() {
    return sort == OBJECT ? descriptor.substring(1, descriptor.length() - 1) : descriptor;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public TypeDescriptor[] getArgumentTypes() {
    return getArgumentTypes(descriptor);
  }

  public TypeDescriptor getReturnType() {
    return getReturnType(descriptor);
  }

  public int getArgumentsAndReturnSizes() {
    return getArgumentsAndReturnSizes(descriptor);
  }

  /** Slots taken on the stack or in the locals: 0 for void, 2 for long and double, else 1. */
  public int getSize() {
    switch (sort) {
      case VOID: return 0;
      case LONG:
      case DOUBLE: return 2;
      default: return 1;
    }
  }

  /**
   * The opcode for this type of a given Ixxx instruction (ILOAD, ISTORE, IALOAD, IASTORE, IADD
   * ... IRETURN).
   */
  public int getOpcode(int opcode) {
    if (opcode == Opcodes.IALOAD || opcode == Opcodes.IASTORE) {
      switch (sort) {
        case BOOLEAN:
        case BYTE: return opcode + 5;
        case CHAR: return opcode + 6;
        case SHORT: return opcode + 7;
        case INT: return opcode;
        case FLOAT: return opcode + 2;
        case LONG: return opcode + 1;
        case DOUBLE: return opcode + 3;
        default: return opcode + 4;
      }
    }
    switch (sort) {
      case VOID:
        if (opcode != Opcodes.IRETURN) {
          throw new UnsupportedOperationException();
        }
        return Opcodes.RETURN;
      case BOOLEAN:
      case BYTE:
      case CHAR:
      case SHORT:
      case INT: return opcode;
      case FLOAT: return opcode + 2;
      case LONG: return opcode + 1;
      case DOUBLE: return opcode + 3;
      default:
        if (opcode != Opcodes.ILOAD && opcode != Opcodes.ISTORE && opcode != Opcodes.IRETURN) {
          throw new UnsupportedOperationException();
        }
        return opcode + 4;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TypeDescriptor)) {
      return false;
    }
    TypeDescriptor t = (TypeDescriptor) o;
    return sort == t.sort && descriptor.equals(t.descriptor);
  }

  @Override
  public int hashCode() {
    return 13 * sort + descriptor.hashCode();
  }

  @Override
  public String toString() {
    return descriptor;
  }

  private static TypeDescriptor typeAt(String buf, int start, int end) {
    char c = buf.charAt(start);
    switch (c) {
      case 'V': return VOID_TYPE;
      case 'Z': return BOOLEAN_TYPE;
      case 'C': return CHAR_TYPE;
      case 'B': return BYTE_TYPE;
      case 'S': return SHORT_TYPE;
      case 'I': return INT_TYPE;
      case 'F': return FLOAT_TYPE;
      case 'J': return LONG_TYPE;
      case 'D': return DOUBLE_TYPE;
      case '[': return new TypeDescriptor(ARRAY, buf.substring(start, end));
      case 'L': return new TypeDescriptor(OBJECT, buf.substring(start, end));
      case '(': return new TypeDescriptor(METHOD, buf.substring(start, end));
      default: throw new IllegalArgumentException("Invalid descriptor: " + buf);
    }
  }

  private static int endOfField(String buf, int pos) {
    while (buf.charAt(pos) == '[') {
      pos++;
    }
    if (buf.charAt(pos) == 'L') {
      pos = buf.indexOf(';', pos);
    }
    return pos + 1;
  }

  private static void appendDescriptor(StringBuilder sb, Class<?> c) {
    while (c.isArray()) {
      sb.append('[');
      c = c.getComponentType();
    }
    if (c.isPrimitive()) {
      sb.append(PRIMITIVE_DESCRIPTORS.charAt(indexOfPrimitive(c.getName())));
    } else {
      sb.append('L').append(getInternalName(c)).append(';');
    }
  }

  private static int indexOfPrimitive(String name) {
    String[] names = {"void", "boolean", "char", "byte", "short", "int", "float", "long", "double"};
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name)) {
        return i;
      }
    }
    throw new IllegalArgumentException(name);
  }
}
