/*
 * Generates the bodies of equals, hashCode and three _jr$ helper methods. Whether reload-aware
 * code or the plain fallback is emitted is decided once per visitMethod call from RebelFlags and
 * ModuleRegistry. Each generator writes a complete body into the visitor from the superclass and
 * returns null, so the method's original code is never visited. Methods with other names pass
 * through unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

public class ObjectMethodsVisitor extends ClassAdapter {

  public ObjectMethodsVisitor(ClassVisitor cb) {
    super(cb);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    boolean instrument = RebelFlags.isTriggerReload() || ModuleRegistry.getReloadCount() > 0;
    MethodVisitor cv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("_jr$gOrg")) {
      return emitOrigin(instrument, cv);
    }
    if (name.equals("_jr$gFOr")) {
      return emitFieldOrigin(instrument, cv);
    }
    if (name.equals("_jr$iCur")) {
      return emitIsRelCheck(instrument, cv);
    }
    if (name.equals("equals")) {
      return emitEquals(instrument, cv);
    }
    if (name.equals("hashCode")) {
      return emitHashCode(instrument, cv);
    }
    return cv;
  }

  private MethodVisitor emitHashCode(boolean instrument, MethodVisitor cv) {
    cv.visitCode();
    /**
     * <pre>
     *    if( this instanceof java.lang.Class )
     *      return class based hash code;
     *    if( !isUpdated( this ) )
     *      return ( super.hashCode() );
     *    if( isCurrent( this ) )
     *      return identity hash code;
     *    Object cur = getCurrent( this );
     *    if( this == cur || cur == null )
     *      return identity hash code;
     *    return ( cur.hashCode() );
     * </pre>
     */
    if (instrument) {
      Label safeBranch = new Label();
      Label updated = new Label();
      Label notCurrent = new Label();
      Label identityHash = new Label();
      Label currentHash = new Label();
      // The Class check comes first, so Class objects get their hash from ClassNameFilterHelper
      // rather than from any of the reload paths below.
      cv.visitVarInsn(25, 0);
      cv.visitTypeInsn(193, KnownNames.CLASS_INTERNAL);
      // if the object is not a class object("instanceof Class" == false), is puts "0" to the stack
      cv.visitJumpInsn(153, safeBranch);
      cv.visitVarInsn(25, 0);
      cv.visitTypeInsn(192, KnownNames.CLASS_INTERNAL);
      ClassNameFilterHelper.emitGetClassHashCode(cv);
      cv.visitInsn(172);
      cv.visitLabel(safeBranch);
      cv.visitVarInsn(25, 0);
      JrStubInvokers.emitIsUpdated(cv);
      // A nonzero isUpdated result jumps on; otherwise Object.hashCode is called non-virtually on
      // this, giving the same result as the plain branch.
      cv.visitJumpInsn(154, updated);
      cv.visitVarInsn(25, 0);
      cv.visitMethodInsn(183, KnownNames.OBJECT_INTERNAL, "hashCode",
          "()I", false);
      cv.visitInsn(172);
      cv.visitLabel(updated);
      cv.visitVarInsn(25, 0);
      JrStubInvokers.emitIsCurrent(cv);
      cv.visitJumpInsn(153, notCurrent);
      cv.visitVarInsn(25, 0);
      ClassNameFilterHelper.emitGetIdentityHashCode(cv);
      cv.visitInsn(172);
      cv.visitLabel(notCurrent);
      cv.visitVarInsn(25, 0);
      JrStubInvokers.emitGetCurrent(cv);
      // The current object is kept in local 1, which is why visitMaxs reserves two locals.
      cv.visitVarInsn(58, 1);
      cv.visitVarInsn(25, 0);
      cv.visitVarInsn(25, 1);
      // If the current object is the same reference as this, control jumps to the identity hash.
      // IFNONNULL sends any other non-null object to currentHash, and null falls through to the
      // identity hash.
      cv.visitJumpInsn(165, identityHash);
      cv.visitVarInsn(25, 1);
      cv.visitJumpInsn(199, currentHash);
      cv.visitLabel(identityHash);
      cv.visitVarInsn(25, 0);
      ClassNameFilterHelper.emitGetIdentityHashCode(cv);
      cv.visitInsn(172);
      cv.visitLabel(currentHash);
      cv.visitVarInsn(25, 1);
      // The hash comes from the current object through a virtual call, so that object's own
      // hashCode runs.
      cv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, "hashCode",
          "()I", false);
      cv.visitInsn(172);
    } else {
      cv.visitVarInsn(25, 0);
      cv.visitMethodInsn(183, KnownNames.OBJECT_INTERNAL, "hashCode",
          "()I", false);
      cv.visitInsn(172);
    }
    // Two stack slots cover the pair of references compared by IF_ACMPEQ.
    cv.visitMaxs(2, 2);
    cv.visitEnd();
    return null;
  }

  private MethodVisitor emitEquals(boolean instrument, MethodVisitor cv) {
    cv.visitCode();
    if (instrument) {
      Label notMatching = new Label();
      // INSTANCEOF yields 0 for null and for any object not of the versioned type, so those cases
      // return false (ICONST_0) without calling the comparison.
      cv.visitVarInsn(25, 1);
      cv.visitTypeInsn(193, KnownNames.VERSIONED_OBJECT_INTERNAL);
      cv.visitJumpInsn(153, notMatching);
      cv.visitVarInsn(25, 0);
      cv.visitVarInsn(25, 1);
      cv.visitTypeInsn(192, KnownNames.VERSIONED_OBJECT_INTERNAL);
      // The comparison receives this and the cast argument, and its boolean result is returned as
      // is.
      ObjectComparisonForwarding.emitCompareObject(cv);
      cv.visitInsn(172);
      cv.visitLabel(notMatching);
      cv.visitInsn(3);
      cv.visitInsn(172);
    } else {
      // Without instrumentation the body calls Object.equals non-virtually, which compares
      // references.
      cv.visitVarInsn(25, 0);
      cv.visitVarInsn(25, 1);
      cv.visitMethodInsn(183, KnownNames.OBJECT_INTERNAL, "equals",
          "(Ljava/lang/Object;)Z", false);
      cv.visitInsn(172);
    }
    cv.visitMaxs(2, 2);
    cv.visitEnd();
    return null;
  }

  private MethodVisitor emitIsRelCheck(boolean instrument, MethodVisitor cv) {
    cv.visitCode();
    if (instrument) {
      cv.visitVarInsn(25, 0);
      cv.visitMethodInsn(182, KnownNames.OBJECT_INTERNAL, "getClass",
          "()" + KnownNames.CLASS_DESC, false);
      // The boolean field _jr$isRel is read from the Class of this; for example, a flag of 1 XOR 1
      // returns 0.
      cv.visitFieldInsn(180, KnownNames.CLASS_INTERNAL, "_jr$isRel", "Z");
      // negate the flag
      cv.visitInsn(4);
      cv.visitInsn(130);
    } else {
      // Without instrumentation the method always returns 1.
      cv.visitInsn(4);
    }
    cv.visitInsn(172);
    cv.visitMaxs(2, 2);
    cv.visitEnd();
    return null;
  }

  private MethodVisitor emitFieldOrigin(boolean instrument, MethodVisitor cv) {
    cv.visitCode();
    if (instrument) {
      Label noShared = new Label();
      // The shared object is stored in local 1 so it can be tested for null and then reused as the
      // call receiver.
      cv.visitVarInsn(25, 0);
      JrStubInvokers.emitGetShared(cv);
      cv.visitVarInsn(58, 1);
      cv.visitVarInsn(25, 1);
      // When there is no shared object, this itself is returned, the same as in the uninstrumented
      // branch.
      cv.visitJumpInsn(198, noShared);
      cv.visitVarInsn(25, 1);
      cv.visitMethodInsn(182, KnownNames.FACADE_AL_INTERNAL,
          "getFieldOrigin", "()" + KnownNames.VERSIONED_OBJECT_DESC, false);
      cv.visitInsn(176);
      cv.visitLabel(noShared);
      cv.visitVarInsn(25, 0);
      cv.visitInsn(176);
    } else {
      cv.visitVarInsn(25, 0);
      cv.visitInsn(176);
    }
    cv.visitMaxs(2, 2);
    cv.visitEnd();
    return null;
  }

  private MethodVisitor emitOrigin(boolean instrument, MethodVisitor cv) {
    cv.visitCode();
    if (instrument) {
      Label noShared = new Label();
      // This has the same shape as emitFieldOrigin, but a non-null shared object is asked for
      // getOrigin through the alternate facade type.
      cv.visitVarInsn(25, 0);
      JrStubInvokers.emitGetShared(cv);
      cv.visitVarInsn(58, 1);
      cv.visitVarInsn(25, 1);
      cv.visitJumpInsn(198, noShared);
      cv.visitVarInsn(25, 1);
      cv.visitMethodInsn(182, KnownNames.FACADE_AL_ALT_INTERNAL,
          "getOrigin", "()" + KnownNames.VERSIONED_OBJECT_DESC, false);
      cv.visitInsn(176);
      cv.visitLabel(noShared);
      cv.visitVarInsn(25, 0);
      cv.visitInsn(176);
    } else {
      cv.visitVarInsn(25, 0);
      cv.visitInsn(176);
    }
    cv.visitMaxs(2, 2);
    cv.visitEnd();
    return null;
  }
}
