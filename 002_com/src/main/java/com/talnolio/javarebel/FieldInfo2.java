/*
 * Holds a field's access flags, name, descriptor and annotations, and writes it as an indented
 * declaration line for the class description log.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class FieldInfo2 {

  public int access;
  public String name;
  public String descriptor;
  public List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();

  public FieldInfo2(int access, String name, String descriptor) {
    this.access = access;
    this.descriptor = descriptor;
    this.name = name;
  }

  void appendTo(StringBuilder sb) {
    sb.append(ClassDescriptionVisitor.NEW_LINE);
    for (AnnotationInfo annotation : annotations) {
      sb.append("  ");
      annotation.appendTo(sb);
    }
    sb.append("  ");
    AccessFlags.appendFieldFlags(sb, access);
    // After a blank line and any annotations, the line holds the flag text, the type name, the
    // field name and a semicolon.
    sb.append(TypeDescriptor.getType(descriptor).getClassName())
      .append(' ').append(name).append(';');
    sb.append(ClassDescriptionVisitor.NEW_LINE);
  }

}
