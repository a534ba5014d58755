/*
 * Rewrites the registry's assertNoDuplicate so a persistence unit whose name is already registered
 * is logged instead of handled by the original body. A class without that method is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractPersistenceUnitRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public AbstractPersistenceUnitRegistryCBP() {}
  
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use the short names LoggerFactory and
    // AbstractPersistenceUnitRegistry$BeanInfo.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("weblogic.deployment");
    
    try {
      CtMethod m = ctClass.getDeclaredMethod("assertNoDuplicate");
      // $1 is looked up with the unit name $2. When something is found, its rootUrl and $3 are
      // logged as the first and second locations; when nothing is found, the method returns
      // without any effect.
      m.setBody("{  AbstractPersistenceUnitRegistry$BeanInfo localBeanInfo = (AbstractPersistenceUnitRegistry$BeanInfo)$1.get($2);  if (localBeanInfo != null) {    LoggerFactory.getLogger(\"WebLogic\").info(\"Ignoring duplicate persistence unit with name \" + $2 + \" in scope \" + this.scopeName + \". First PU location: \" + localBeanInfo.rootUrl + \". Second PU location: \" + $3);  }}");

    }
    catch (NotFoundException e) {}
  }
}
