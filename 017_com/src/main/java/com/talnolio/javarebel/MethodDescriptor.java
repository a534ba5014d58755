package com.talnolio.javarebel;

/**
 * A method as a name and a method descriptor, the form in which code emitters are told which
 * method to declare or call.
 */
public class MethodDescriptor {

  private final String name;
  private final String descriptor;

  public MethodDescriptor(String name, String descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  public MethodDescriptor(String name, TypeDescriptor returnType, TypeDescriptor[] argumentTypes) {
    this(name, TypeDescriptor.getMethodDescriptor(returnType, argumentTypes));
  }

  /**
   * Parses a Java-like declaration such as "void &lt;init&gt;(String)" or
   * "NoSuchMethodError resolveSelectorError(String, int)". A type name without a package is taken
   * from java.lang.
   */
  public static MethodDescriptor getMethod(String method) {
    int space = method.indexOf(' ');
    int open = method.indexOf('(', space) + 1;
    int close = method.indexOf(')', open);
    String returnType = method.substring(0, space);
    String methodName = method.substring(space + 1, open - 1).trim();
    StringBuilder sb = new StringBuilder("(");
    int start = open;
    while (start < close) {
      int comma = method.indexOf(',', start);
      int end = comma < 0 || comma > close ? close : comma;
      String arg = method.substring(start, end).trim();
      if (arg.length() > 0) {
        sb.append(descriptorOf(arg));
      }
      start = end + 1;
    }
    sb.append(')').append(descriptorOf(returnType));
    return new MethodDescriptor(methodName, sb.toString());
  }

  public static MethodDescriptor getMethod(java.lang.reflect.Method m) {
    return new MethodDescriptor(m.getName(), TypeDescriptor.getMethodDescriptor(m));
  }

  private static String descriptorOf(String type) {
    StringBuilder sb = new StringBuilder();
    String element = type;
    while (element.endsWith("[]")) {
      sb.append('[');
      element = element.substring(0, element.length() - 2).trim();
    }
    String primitive = primitiveDescriptor(element);
    if (primitive != null) {
      sb.append(primitive);
    } else if (element.indexOf('.') < 0) {
      sb.append("Ljava/lang/").append(element).append(';');
    } else {
      sb.append('L').append(element.replace('.', '/')).append(';');
    }
    return sb.toString();
  }

  private static String primitiveDescriptor(String name) {
    String[] names = {"void", "boolean", "char", "byte", "short", "int", "float", "long", "double"};
    String codes = "VZCBSIFJD";
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name)) {
        return codes.substring(i, i + 1);
      }
    }
    return null;
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public TypeDescriptor getReturnType() {
    return TypeDescriptor.getReturnType(descriptor);
  }

  public TypeDescriptor[] getArgumentTypes() {
    return TypeDescriptor.getArgumentTypes(descriptor);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MethodDescriptor)) {
      return false;
    }
    MethodDescriptor other = (MethodDescriptor) o;
    return name.equals(other.name) && descriptor.equals(other.descriptor);
  }

  @Override
  public int hashCode() {
    return name.hashCode() ^ descriptor.hashCode();
  }

  @Override
  public String toString() {
    return name + descriptor;
  }
}
