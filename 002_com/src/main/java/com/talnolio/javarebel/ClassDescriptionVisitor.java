/*
 * Records a class's header, annotations, fields and methods as the class is visited, forwarding
 * each call down the chain. At visitEnd it logs a Java-like declaration of the class at trace
 * level under the ClassChange logger. Field and method visitors are wrapped so their annotations
 * land in the matching FieldInfo2 or MethodInfo3, and annotation members are collected by
 * AnnotationValueCollector. visit must come before visitEnd, because the declaration uses the
 * class name stored there.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class ClassDescriptionVisitor extends DelegatingClassVisitor {

  private final static Logger2 LOG = Logger2.getLogger("ClassChange");
  static final String NEW_LINE = System.lineSeparator();

  public static boolean isLoggingEnabled() {
    return LOG.isTraceEnabled();
  }

  public static ClassVisitorBuilder createFactory() {
    return new ClassDescriptionVisitorFactory();
  }

  private int accessFlags;
  private String className;
  private String superName;
  private String[] interfaces;
  /**
   * Class-level annotations are kept in visit order and printed before the class header.
   */
  private List<AnnotationInfo> classAnnotations = new ArrayList<AnnotationInfo>();
  private final List<MethodInfo3> methods = new ArrayList<MethodInfo3>();
  private final List<FieldInfo2> fields = new ArrayList<FieldInfo2>();

  public ClassDescriptionVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.accessFlags = access;
    this.className = name;
    this.superName = superName;
    this.interfaces = interfaces;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return addAnnotation(desc, classAnnotations, super.visitAnnotation(desc, visible));
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The method is recorded before forwarding, so it is listed in the log even when the chain
    // returns no visitor.
    MethodInfo3 method = new MethodInfo3(access, name, desc, exceptions);
    methods.add(method);

    return new MethodAnnotationVisitor(
        this,
        api,
        super.visitMethod(access, name, desc, signature, exceptions),
        method);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    FieldInfo2 field = new FieldInfo2(access, name, desc);
    fields.add(field);

    return new FieldAnnotationVisitor(
        this,
        api,
        super.visitField(access, name, desc, signature, value),
        field);
  }

  /**
   * Shared by the class, field, method and array collectors: it appends a new AnnotationInfo,
   * named by the type's class name, to target. It returns a collector that fills that annotation's
   * members and forwards to av.
   */
  static AnnotationVisitor addAnnotation(String desc,
      List<? super AnnotationInfo> target,
      AnnotationVisitor av)
  {
    AnnotationInfo ai = new AnnotationInfo(TypeDescriptor.getType(desc).getClassName());
    target.add(ai);
    return new AnnotationValueCollector(av, ai);
  }

  @Override
  public void visitEnd() {
    // The declaration is built from everything recorded during the visit, before visitEnd is
    // passed on.
    LOG.trace(buildDeclaration());
    super.visitEnd();
  }

  private String buildDeclaration() {
    StringBuilder sb = new StringBuilder(1000);

    for (AnnotationInfo annotation : classAnnotations) {
      annotation.appendTo(sb);
    }

    AccessFlags.appendClassFlags(sb, accessFlags);
    // Internal names use slashes, so java/util/List prints as java.util.List.
    sb.append("class ").append(className.replace('/', '.'));
    if (superName != null) {
      sb.append(" extends ").append(superName.replace('/', '.'));
    }
    // A null or empty interface array leaves out the implements clause.
    if (interfaces != null && interfaces.length > 0) {
      sb.append(" implements ");
      appendTypeNames(sb, interfaces);
    }

    sb.append(" {").append(NEW_LINE);

    for (FieldInfo2 field : fields) {
      field.appendTo(sb);
    }

    for (MethodInfo3 method : methods) {
      method.appendTo(sb);
    }

    sb.append('}').append(NEW_LINE);
    return sb.toString();
  }

  /**
   * Writes the names comma-separated with slashes turned into dots; an empty array appends
   * nothing.
   */
  static void appendTypeNames(StringBuilder sb, String[] names) {
    boolean first = true;
    for (String name : names) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append(name.replace('/', '.'));
    }
  }

}
