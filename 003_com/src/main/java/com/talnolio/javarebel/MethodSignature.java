package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Method signature in internal and readable forms.
 */
public class MethodSignature {

  /**
   * Method name.
   */
  private final String name;

  /**
   * Method descriptor (same as internal representation of method).
   */
  private final String descriptor;

  /**
   * Primitive types map.
   */
  private static final Map primitiveCodes = new HashMap();
  
  static {
    // Keys are Java source type names and values are their JVM descriptor codes; note long is J
    // and boolean is Z, not their first letters.
    primitiveCodes.put("void", "V");
    primitiveCodes.put("byte", "B");
    primitiveCodes.put("char", "C");
    primitiveCodes.put("double", "D");
    primitiveCodes.put("float", "F");
    primitiveCodes.put("int", "I");
    primitiveCodes.put("long", "J");
    primitiveCodes.put("short", "S");
    primitiveCodes.put("boolean", "Z");
  }

  public MethodSignature(String name, String descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  public MethodSignature(String name, TypeUtils returnType, TypeUtils[] argumentTypes) {
    this(name, TypeUtils.getMethodDescriptor(returnType, argumentTypes));
  }

  /**
   * Parses MethodSignature from readable form.
   * @param signature readable signature
   * @return new instance
   * @throws IllegalArgumentException if signature has invalid syntax
   */
  public static MethodSignature parse(String signature) throws IllegalArgumentException {
    return parse(signature, false);
  }

  /**
   * Parses MethodSignature from readable form.
   * @param signature readable signature
   * @param fullyQualify if true, type names without a package are not prefixed with java/lang/
   * @return new instance
   * @throws IllegalArgumentException if signature has invalid syntax
   */
  public static MethodSignature parse(String signature, boolean fullyQualify) throws IllegalArgumentException {
    // Expected form is "returnType name(arg, arg)", with the return type ending at the first
    // space. Example: "void foo(int, String[])" gives name "foo" and descriptor
    // "(I[Ljava/lang/String;)V".
    int returnTypeSeparator = signature.indexOf(' ');
    int openBracket = signature.indexOf('(', returnTypeSeparator) + 1;
    int closeBracket = signature.indexOf(')', openBracket);
    if (returnTypeSeparator == -1 || openBracket == -1 || closeBracket == -1)
      throw new IllegalArgumentException();
    
    String returnType = signature.substring(0, returnTypeSeparator);
    // openBracket points one past '(', so openBracket - 1 ends the name just before the bracket.
    String methodName = signature.substring(returnTypeSeparator + 1, openBracket - 1).trim();
    
    StringBuffer desc = new StringBuffer();
    desc.append('(');

    int nextArgument;
    String rawType;
    String converted;
    boolean found;
    int startIndex = openBracket;
    // Arguments are cut at commas and the last one runs to ')'. An empty list yields "" from
    // toTypeDescriptor, so "()" stays empty.
    do {
      found = (nextArgument = signature.indexOf(',', startIndex)) != -1;
      if (found) { // separator to the next argument
        rawType = signature.substring(startIndex, nextArgument).trim();
        startIndex = nextArgument + 1;
      } else { // no separator - this is the last argument
        rawType = signature.substring(startIndex, closeBracket).trim();
      }
      converted = toTypeDescriptor(rawType, fullyQualify);
      desc.append(converted);
    } while (found);
    
    desc.append(')').append(toTypeDescriptor(returnType, fullyQualify));
    
    return new MethodSignature(methodName, desc.toString());
  }

  /**
   * Converts one readable type to descriptor form. Each "[]" adds one '['. Primitives use their
   * code; other names become L...; with dots turned to slashes. Undotted names get java/lang/
   * unless fullyQualify. Example: "String[][]" gives "[[Ljava/lang/String;". Empty input returns
   * empty.
   */
  private static String toTypeDescriptor(String typeName, boolean fullyQualify) {
    String arg = typeName;
    String code;
    if ("".equals(arg))
      return arg;

    StringBuffer buf = new StringBuffer();
    int startIdx=0;  
    int idx = 0;
    for (; (idx = arg.indexOf("[]", startIdx)+1) > 0; ) {
      startIdx=idx;
      buf.append('[');
    }
    // Drops two characters per '[' written, which assumes every "[]" pair sits at the end of the
    // name.
    arg = arg.substring(0, arg.length()-buf.length()*2);
    
    code = (String)primitiveCodes.get(arg);
    if (code != null) {
      buf.append(code);
    } else {
      buf.append('L');          
      if (arg.indexOf('.') < 0) {
        if (!fullyQualify) buf.append("java/lang/");
        buf.append(arg);
      } else {
        buf.append(arg.replace('.', '/'));
      }
      buf.append(';');
    }
    return buf.toString();
  }
  
  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public TypeUtils getReturnType() {
    return TypeUtils.getReturnType(descriptor);
  }

  public TypeUtils[] getArgumentTypes() {
    return TypeUtils.getArgumentTypes(descriptor);
  }

  public String toString() {
    return new StringBuffer().append(name).append(descriptor).toString();
  }

  /**
   * Equality and hashCode both use name and descriptor, so they stay consistent for use as map
   * keys.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof MethodSignature)) {
      return false;
    }
    MethodSignature sig = (MethodSignature) obj;
    return name.equals(sig.name) && descriptor.equals(sig.descriptor);
  }

  public int hashCode() {
    return name.hashCode() ^ descriptor.hashCode();
  }

}
