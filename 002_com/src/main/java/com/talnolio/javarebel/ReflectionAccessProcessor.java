/*
 * Patches a method-handle lookup class so that handles and var handles can be formed on members of
 * reloadable classes. process runs seven patches in a fixed order. Most look up their target
 * method, or a field that the inserted source names, and return without change when it is absent,
 * which lets one processor serve lookup classes that differ in those members. The caching policy
 * is keyed on the var handle flag, because the checkAccess patch depends on it.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ReflectionAccessProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    // MemberAccessEditor's source names ReloaderFactory without a package, and this import lets
    // that resolve.
    cp.importPackage("org.zeroturnaround.javarebel");

    instrumentUnreflectMethod(cp, ctClass);
    instrumentUnreflectField(cp, ctClass);
    patchSpecialAccess(ctClass);
    instrumentCheckAccess(cp, ctClass);
    patchStaticSetterAccess(ctClass);
    patchAccessSecurityCheck(ctClass);
    patchRevealDirect(ctClass);
  }

  /**
   * Only unreflectField(Field, boolean) is edited. Its isTrustedFinalField result becomes false
   * while a reload scope is active.
   */
  private static void instrumentUnreflectField(ClassPool cp, CtClass ctClass) throws Exception {
    CtMethod unreflectField = JavassistUtil.getDeclaredMethod(ctClass, "unreflectField", Field.class, boolean.class);
    if (unreflectField == null)
      return;
    unreflectField.instrument(new TrustedFinalFieldEditor());
  }

  private static void instrumentCheckAccess(ClassPool cp, CtClass ctClass) throws Exception {
    // Requires findVarHandle, the var handle flag and getFieldVarHandleCommon. checkAccess is then
    // fetched without a null check, so it must exist in such a class.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "findVarHandle") && RebelFlags.isVarHandles()) {
      if (JavassistUtil.getDeclaredMethod(ctClass, "getFieldVarHandleCommon") != null) {
        CtMethod checkAccess = ctClass.getDeclaredMethod("checkAccess");
        checkAccess.instrument(new MemberAccessEditor());
      }
    }
  }

  private static void instrumentUnreflectMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CtMethod unreflect = JavassistUtil.getDeclaredMethod(ctClass, "unreflect", "java.lang.reflect.Method");
    if (unreflect == null)
      return;

    // RestrictReceiverEditor's source reads $1.defc, so the edit is skipped unless MethodHandle
    // declares defc.
    if (!JavassistUtil.hasDeclaredField(cp, "java.lang.invoke.MethodHandle", "defc")) {
      return;
    }

    unreflect.instrument(new RestrictReceiverEditor());
  }

  private static void patchSpecialAccess(CtClass ctClass) throws CannotCompileException {
    // Skips the special access check for internal privileged lookup objects.

    CtMethod checkSpecialAccess = JavassistUtil.getDeclaredMethod(ctClass, "checkSpecialAccess");
    if (checkSpecialAccess == null)
      return;
    // The inserted line names both fields, so it would not compile without them.
    if (!JavassistUtil.hasDeclaredField(ctClass, "accessMode") || !JavassistUtil.hasDeclaredField(ctClass, "INTERNAL_PRIVILEGED")) {
      return;
    }

    checkSpecialAccess.insertBefore("if (this.accessMode == INTERNAL_PRIVILEGED)  return;");
  }

  private static void patchStaticSetterAccess(CtClass ctClass) throws CannotCompileException {
    // For privileged lookups, findStaticSetter treats final fields as if they were non-final.

    CtMethod findStaticSetter = JavassistUtil.getDeclaredMethod(ctClass, "findStaticSetter");
    if (findStaticSetter == null)
      return;
    if (!JavassistUtil.hasDeclaredField(ctClass, "accessMode")) {
      return;
    }

    // Without the constant, the literal 16 is compared against accessMode instead.
    String INTERNAL_PRIVILEGED = JavassistUtil.hasDeclaredField(ctClass, "INTERNAL_PRIVILEGED") ? "INTERNAL_PRIVILEGED" : "16";

    findStaticSetter.instrument(new FinalFieldAccessEditor(INTERNAL_PRIVILEGED));
  }

  private static void patchAccessSecurityCheck(CtClass ctClass) throws CannotCompileException {
    // Only for classes without an INTERNAL_PRIVILEGED constant: skip the check for access mode 16.

    if (JavassistUtil.hasDeclaredField(ctClass, "INTERNAL_PRIVILEGED")) {
      // Classes with INTERNAL_PRIVILEGED are handled by patchSpecialAccess instead.
      return;
    }

    CtMethod checkAccessAndSecurity = JavassistUtil.getDeclaredMethod(ctClass, "checkAccessAndSecurity");
    if (checkAccessAndSecurity == null)
      return;

    // When accessMode is 16, the original check is skipped entirely.
    checkAccessAndSecurity.insertBefore("if (this.accessMode == 16) {  return;}");
  }

  private static void patchRevealDirect(CtClass ctClass) throws CannotCompileException {
    // Replaces the handle passed to revealDirect with its resolved target.

    CtMethod revealDirect = JavassistUtil.getDeclaredMethod(ctClass, "revealDirect");
    // Unlike the other patches, this one has no null check and assumes revealDirect exists. The #
    // form is Javassist syntax for calling a static method.
    revealDirect.insertBefore("$1 = " + com.talnolio.jrebelbase.facade.MethodHandleFacade.class.getName() + "#getRevelaDirectTarget($1);");
  }

  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached results are reused only for the same var handle flag value, since
    // instrumentCheckAccess acts on that flag.
    return CachingPolicy.keyOnFlags(RebelFlags.isVarHandles());
  }
}
