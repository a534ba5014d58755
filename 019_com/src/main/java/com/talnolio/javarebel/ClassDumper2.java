/*
 * A class adapter that records a visited class as text and logs it. visit stores the header, and
 * visitMethod and visitField each add one formatted line; every call is then passed on unchanged
 * to the next visitor. visitEnd builds the dump and logs it at trace level before passing the end
 * on. The lists are only ever appended to, so an instance is meant to see a single class.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Logs a textual dump of each visited class: its header, fields and methods.
 */
public class ClassDumper2 extends ClassAdapter {

  private static final RebelLogger LOG = RebelLogger.getInstance("ClassInfo");

  /**
   * Set by visit and read by describe at the end.
   */
  public int version;
  public int access;
  public String className;
  public String superName;
  public String[] interfaces;

  /**
   * Lines are kept in the order they were visited.
   */
  private final List<String> methods = new ArrayList<String>();
  private final List<String> fields = new ArrayList<String>();

  public ClassDumper2(ClassVisitor cv) {
    super(cv);
  }

  public void visit(int version, int access, String name, String signature,
                    String superName, String[] interfaces) {
    this.version = version;
    this.access = access;
    this.className = name;
    this.superName = superName;
    this.interfaces = interfaces;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public MethodVisitor visitMethod(
          int access,
          String name,
          String desc,
          String signature,
          String[] exceptions) {

    methods.add(methodSignature(access, name, desc, exceptions));

    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  /**
   * The return type name, the method name and the arguments in parentheses follow
   * Modifier.toString(access). Example: access 9 and desc "(I)V" for name m give "public static
   * void m(" plus the argument text and ")". Exception names are appended right after ")" in
   * internal form, with no separator, for example ")java/io/IOException".
   */
  private static String methodSignature(int access, String name, String desc, String[] exceptions) {
    StringBuffer sb = new StringBuffer(64);
    sb.append(Modifier.toString(access));
    sb.append(" ");
    sb.append(TypeDescriptor.getReturnType(desc).getClassName());
    sb.append(" ");
    sb.append(name);
    sb.append("(");

    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
    for (int i = 0; i < args.length; i++) {
    sb.append(args[i]);
    if (i != args.length-1) {
      sb.append(", ");
    }
    }
    sb.append(")");

    if (exceptions != null) {
      for (int i = 0; i < exceptions.length; i++) {
      sb.append(exceptions[i]);
      if (i != exceptions.length-1) {
        sb.append(", ");
      }
      }
    }

    return sb.toString();
  }

  public FieldVisitor visitField(
          int access, String name, String desc,
          String signature, Object value) {
    fields.add(fieldSignature(access, name, desc));
    return super.visitField(access, name, desc, signature, value);
  }

  private static String fieldSignature(int access, String name, String desc) {
    return Modifier.toString(access) + " " + desc + " " + name;
  }

  public void visitEnd() {
    LOG.trace(describe());
    super.visitEnd();
  }

  private String describe() {
    StringBuffer sb = new StringBuffer();

    // Internal names are turned into dotted names; superName is null only for a class without a
    // superclass, and then no extends part is written.
    sb.append(Modifier.toString(access)).append(" class ").append(className.replace('/', '.'));
    if (superName != null) {
      sb.append(" extends ").append(superName.replace('/', '.'));
    }

    if (interfaces != null && interfaces.length > 0) {
      sb.append(" implements ");
      for (int i = 0; i < interfaces.length; i++) {
      sb.append(interfaces[i].replace('/', '.'));
      if (i != (interfaces.length-1)) {
        sb.append(", ");
      }
      }
    }

    sb.append(" {");
    sb.append(Newlines.LINE_SEPARATOR);

    for (String field : fields) {
      sb.append("  ").append(field);
      sb.append(Newlines.LINE_SEPARATOR);
    }

    // A blank line separates the field lines from the method lines.
    sb.append(Newlines.LINE_SEPARATOR);

    for (String method : methods) {
      sb.append("  ").append(method);
      sb.append(Newlines.LINE_SEPARATOR);
    }

    return sb.toString();
  }
}
