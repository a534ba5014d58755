/*
 * Holds a method's access flags, name, descriptor, declared exceptions and annotations, and writes
 * it as an indented Java-like signature line for the class description log.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class MethodInfo3 {

  public int access;
  public String name;
  public String descriptor;
  public String[] exceptions;
  public List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();

  public MethodInfo3(int access, String name, String descriptor, String[] exceptions) {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.exceptions = exceptions;
  }

  void appendTo(StringBuilder sb) {
    sb.append(ClassDescriptionVisitor.NEW_LINE);
    for (AnnotationInfo annotation : annotations) {
      sb.append("  ");
      annotation.appendTo(sb);
    }
    sb.append("  ");
    AccessFlags.appendMethodFlags(sb, access);
    // Writes the return type, the name, then the argument type names from the descriptor,
    // comma-separated.
    sb.append(TypeDescriptor.getReturnType(descriptor).getClassName())
      .append(' ').append(name).append('(');
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(descriptor);
    boolean first = true;
    for (TypeDescriptor arg : args) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append(arg.getClassName());
    }
    sb.append(')');
    // A null array prints no throws clause; an empty one still prints the keyword with no names.
    if (exceptions != null) {
      sb.append(" throws ");
      ClassDescriptionVisitor.appendTypeNames(sb, exceptions);
    }
    sb.append(';');
    sb.append(ClassDescriptionVisitor.NEW_LINE);
  }

}
