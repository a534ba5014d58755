package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrBeanDeployerEnvironment: while a rescan hands the environment an archive's changes, only
 * the changed and new classes of that archive get annotated types; resetDisposerMethodData() forgets the
 * disposer methods, which are resolved again.
 */
public class BeanDeployerEnvironmentCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrBeanDeployerEnvironment"));
    ctClass.addField(CtField.make("private volatile org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges _jrChanges;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setBeanDeploymentArchiveChanges(org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges changes) {"
        + "  this._jrChanges = changes;"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void resetDisposerMethodData() {"
        + "  this.allDisposalBeans.clear();"
        + "  this.resolvedDisposalBeans.clear();"
        + "}", ctClass));
    CtMethod addAnnotatedTypeMethod = JavassistUtil.getFirstExistingMethod(ctClass, "addAnnotatedType");
    if (addAnnotatedTypeMethod != null) {
      addAnnotatedTypeMethod.insertBefore("if (_jrChanges != null && !_jrChanges.getAllClasses().contains($1.getAnnotatedType().getJavaClass())) return;");
    }
  }
}
