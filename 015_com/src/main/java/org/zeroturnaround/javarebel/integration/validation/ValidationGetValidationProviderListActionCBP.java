/*
 * Patches getValidationProviderList so that it no longer constructs new instances of its own class
 * and instead uses one static instance. The method is made synchronized, and each `new` of the
 * class inside it is rewritten to yield that instance. Patching is skipped when an INSTANCE field
 * already exists, or when providersPerClassloader is declared but not static.
 */
package org.zeroturnaround.javarebel.integration.validation;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes getValidationProviderList synchronized and reuse a single shared instance of the action class.
 */
public class ValidationGetValidationProviderListActionCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, final CtClass cc) throws Exception {
    // Classes that already have an INSTANCE field are left alone.
    if (JavassistUtil.hasDeclaredField(cc, "INSTANCE")) {
      return;
    }
    // Only patch when the providersPerClassloader cache is absent or static.
    CtField field = JavassistUtil.getDeclaredField(cc, "providersPerClassloader");
    // A null field means providersPerClassloader is not declared, and patching continues in that
    // case.
    if (field != null && !Modifier.isStatic(field.getModifiers())) {
      return;
    }

    // Because the type and constructor name are built from cc.getName(), the field holds the
    // patched class itself, created once when the class is initialized.
    cc.addField(CtField.make("private static " + cc.getName() + " __instance = new " + cc.getName() + "();", cc));
    CtMethod method = cc.getDeclaredMethod("getValidationProviderList");
    // The SYNCHRONIZED flag locks on the receiver, or on the class object if the method is static.
    // Calls that use the shared instance are then serialized.
    method.setModifiers(method.getModifiers() | Modifier.SYNCHRONIZED);
    cc.getDeclaredMethod("getValidationProviderList").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Assigning $_ skips the constructor entirely, so the expression yields __instance. `new`
        // expressions of other classes in the method are left unchanged.
        if (e.getClassName().equals(cc.getName())) e.replace("$_ = __instance;");
      }
    });
  }
}
