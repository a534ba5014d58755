/*
 * Decides, method by method, which code gets reload support. Accessor stubs prefixed _jr$ig$ and
 * _jr$ip$ get delegating bodies from MethodShimGenerator, constructors may go to
 * ConstructorInitAdapter, and non-private instance methods go to MethodEndAdapter. A chain of
 * early returns leaves native, synthetic helper, static, class initializer, finalize and selected
 * Object and Enum methods untouched. The interface flag set in visit is read by later visitMethod
 * calls.
 */
package com.talnolio.javarebel;

public final class ReloadClassVisitor extends ClassAdapter {

  private final String className;
  private final boolean isObjectType;
  private final boolean isEnumType;
  private boolean isInterface;

  public ReloadClassVisitor(ClassVisitor cb, String className) {
    super(cb);
    this.className = className;
    this.isEnumType = className.equals(KnownNames.ENUM_INTERNAL);
    this.isObjectType = className.equals(KnownNames.OBJECT_INTERNAL);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    // ACC_INTERFACE
    isInterface = AccessFlags.hasFlag(access, 512);
  }

  @Override
  public MethodVisitor visitMethod(final int access, String name, final String desc, String signature,
      String[] exceptions) {
    MethodVisitor cv = super.visitMethod(access, name, desc, signature, exceptions);
    // This is true for every method of Object except toString; such methods are later left
    // unwrapped even when they are non-private.
    boolean isObjectMethod = isObjectType && !name.equals("toString");

    // _jr$ig$ / _jr$ip$ methods get their bodies replaced by a delegating call
    if (name.startsWith("_jr$")) {

      if (name.startsWith("_jr$ig$")) {
        final String origName = StringUtils.stripPrefix(name, "_jr$ig$");
        final String returnType = TypeDescriptor.getReturnType(desc).getDescriptor();
        return delegateIgnoredCall(cv, access, className, origName, returnType);
      }

      if (name.startsWith("_jr$ip$")) {
        final String origName = StringUtils.stripPrefix(name, "_jr$ip$");
        // The stored value's type is the second argument (index 1), so the descriptor must have at
        // least two arguments or the array access throws.
        final String returnType = TypeDescriptor.getArgumentTypes(desc)[1].getDescriptor();
        return delegatePassedCall(cv, access, className, origName, returnType);
      }


    }

    if (AccessFlags.isNative(access)) {
      return cv;
    }

    if (name.startsWith("javeleon$$") || name.startsWith("_jr$")) {
      // Skip synthetic helper methods, except javeleon$$clearCache.
      if (!name.equals("javeleon$$clearCache") && AccessFlags.hasFlag(access, 0x1000)) {
        return cv;
      }
    }

    // A constructor whose only parameter is the versioned object type is left untouched.
    if (name.equals("<init>") && desc.equals("(" + KnownNames.VERSIONED_OBJECT_DESC + ")V")) {
      return cv;
    }

    // Enum.name, Object.equals and Object.finalize return unchanged here; any other method falls
    // through the empty branch to the checks below.
    if (!isEnumType || !name.equals("name")) {
      if (!isObjectType || (!name.equals("equals") && !name.equals("finalize"))) {
      } else {
        return cv;
      }
    } else {
      return cv;
    }

    if (name.equals("finalize") && desc.equals("()V")) {
      return cv;
    }

    if (name.equals("<init>")) {
      if (ReloadSettings.rewriteConstructors()) {
        // A null descriptor makes ConstructorInitAdapter insert only a return guard after the
        // constructor's own <init> call.
        cv = new ConstructorInitAdapter(cv, className, null, null, access, name, desc, signature,
            exceptions);
      }
      return cv;
    }
    if (AccessFlags.isStatic(access) || "<clinit>".equals(name)) {
      return cv;
    }

    // Private methods pass through unwrapped; the wrapper adds reload dispatch only when the body
    // starts with a 0 marker.
    if (!AccessFlags.isPrivate(access)) {
      if (isObjectMethod) {
        return cv;
      }
      cv =
          new MethodEndAdapter(cv, access, name, desc, signature, exceptions, className, isInterface);
    }


    return cv;
  }

  private MethodVisitor delegateIgnoredCall(MethodVisitor mv, int access, String className,
      String methodName, String returnType) {
    mv.visitCode();
    MethodShimGenerator.emitReturningCall(mv, access, className, methodName, returnType,
        false);
    mv.visitEnd();
    return null;
  }

  private MethodVisitor delegatePassedCall(MethodVisitor mv, int access, String className,
      String methodName, String desc) {
    mv.visitCode();
    MethodShimGenerator.emitVoidCall(mv, access, className, methodName, desc, false);
    mv.visitEnd();
    return null;
  }

}
