package com.talnolio.javarebel;

/**
 * Visits one class in order: visit, visitSource, visitNestHost, visitOuterClass, annotations and
 * attributes, nest members, permitted subclasses, inner classes, fields and methods, then visitEnd.
 * Each call goes on to the delegate cv when there is one.
 */
public abstract class ClassVisitor {

  protected final int api;

  protected ClassVisitor cv;

  public ClassVisitor(int api) {
    this(api, null);
  }

  public ClassVisitor(int api, ClassVisitor classVisitor) {
    this.api = api;
    this.cv = classVisitor;
  }

  public ClassVisitor getDelegate() {
    return cv;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (cv != null) {
      cv.visit(version, access, name, signature, superName, interfaces);
    }
  }

  public void visitSource(String source, String debug) {
    if (cv != null) {
      cv.visitSource(source, debug);
    }
  }

  public ModuleVisitor visitModule(String name, int access, String version) {
    return cv == null ? null : cv.visitModule(name, access, version);
  }

  public void visitNestHost(String nestHost) {
    if (cv != null) {
      cv.visitNestHost(nestHost);
    }
  }

  public void visitOuterClass(String owner, String name, String descriptor) {
    if (cv != null) {
      cv.visitOuterClass(owner, name, descriptor);
    }
  }

  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
    return cv == null ? null : cv.visitAnnotation(descriptor, visible);
  }

  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return cv == null ? null : cv.visitTypeAnnotation(typeRef, typePath, descriptor, visible);
  }

  public void visitAttribute(Attribute attribute) {
    if (cv != null) {
      cv.visitAttribute(attribute);
    }
  }

  public void visitNestMember(String nestMember) {
    if (cv != null) {
      cv.visitNestMember(nestMember);
    }
  }

  public void visitPermittedSubclass(String permittedSubclass) {
    if (cv != null) {
      cv.visitPermittedSubclass(permittedSubclass);
    }
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    if (cv != null) {
      cv.visitInnerClass(name, outerName, innerName, access);
    }
  }

  public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
    return cv == null ? null : cv.visitField(access, name, descriptor, signature, value);
  }

  public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
    return cv == null ? null : cv.visitMethod(access, name, descriptor, signature, exceptions);
  }

  public void visitEnd() {
    if (cv != null) {
      cv.visitEnd();
    }
  }
}
