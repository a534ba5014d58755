/*
 * Routes each method of a class to a rewriting adapter chosen by its name. Accessor stubs prefixed
 * _jr$ig$ and _jr$ip$ go to FieldDelegateAdapter, and two fixed _jr$ helpers get generated bodies.
 * Constructors go to ConstructorInitAdapter and ordinary concrete methods go to
 * MethodInvocationAdapter, all sharing the ClassDescriptor passed in. The superclass name and
 * class version recorded in visit are read by later visitMethod calls, which the visitor protocol
 * places after visit.
 */
package com.talnolio.javarebel;

public class ClassRewriteVisitor extends ClassAdapter {

  private final String className;
  private final ClassDescriptor classInfo;
  private String superName;
  private boolean dispatchFlag;
  private int classVersion;

  public ClassRewriteVisitor(ClassVisitor cb, String className, ClassDescriptor typeMap,
      boolean dispatchFlag) {
    super(cb);
    this.className = className;
    this.classInfo = typeMap;
    this.dispatchFlag = dispatchFlag;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    this.superName = superName;
    this.classVersion = version;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    MethodVisitor cv = super.visitMethod(access, name, desc, signature, exceptions);
    // Native and abstract (ACC_ABSTRACT) methods carry no code, so there is nothing to rewrite.
    if (AccessFlags.isNative(access)) {
      return cv;
    }

    // ACC_ABSTRACT
    if (AccessFlags.hasFlag(access, 1024)) {
      return cv;
    }

    // Any other _jr$ name, like the static initializer below, passes through unmodified.
    if (name.startsWith("_jr$")) {
      if (name.startsWith("_jr$ig$")) {
        return cv = new FieldDelegateAdapter(cv, className, classInfo, false, access, name, desc,
            signature, exceptions);
      } else if (name.startsWith("_jr$ip$")) {
        return cv = new FieldDelegateAdapter(cv, className, classInfo, true, access, name, desc,
            signature, exceptions);
      } else if (name.equals("_jr$xHas")) {
        // These generated bodies are written straight into cv and null is returned, so the
        // original body is dropped.
        return emitHasCall(cv);
      } else if (name.equals("_jr$xSCr")) {
        return emitSCrCall(cv);
      }
      return cv;
    }

    if (name.equals("<init>")) {
      return cv = new ConstructorInitAdapter(cv, className, superName, classInfo, access, name,
          desc, signature, exceptions);
    } else if (name.equals("<clinit>")) {
      return cv;
    }

    cv = new MethodInvocationAdapter(cv, className, classInfo, classVersion, access, name, desc, signature,
        exceptions);

    return cv;
  }

  private MethodVisitor emitHasCall(MethodVisitor cv) {
    cv.visitCode();
    FieldAccessorGenerator.emitSimpleProxy(cv, className, superName, false);
    cv.visitEnd();
    return null;
  }

  private MethodVisitor emitSCrCall(MethodVisitor cv) {
    cv.visitCode();
    FieldAccessorGenerator.emitDispatch(cv, className, dispatchFlag, superName,
        classInfo.getMethods(), className, false);
    cv.visitEnd();
    return null;
  }
}
