package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
   Replaces AbstractPersistenceUnitRegistry.assertNoDuplicate() so that a persistence unit
   registered twice only produces a log message instead of failing.
 **/
public class AbstractPersistenceUnitRegistryCBP extends JavassistClassBytecodeProcessor {

  /**
   * The target class must contain AbstractPersistenceUnitRegistry$BeanInfo with rootUrl, and the
   * registry must have scopeName. Otherwise setBody fails to compile.
   */
  public void process(ClassPool cp, ClassLoader loader, CtClass c) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.deployment");

    CtMethod cm;
    try {
      cm = c.getDeclaredMethod("assertNoDuplicate");
      // This replaces the whole body. A name already present in $1 is logged with both locations,
      // and registration goes on. A new name does nothing.
      cm.setBody("{"
        + "  AbstractPersistenceUnitRegistry$BeanInfo localBeanInfo = (AbstractPersistenceUnitRegistry$BeanInfo)$1.get($2);"
        + "  if (localBeanInfo != null) {"
        + "    LoggerFactory.getLogger(\"WebLogic\").info(\"Ignoring duplicate persistence unit with name \" + $2 + \" in scope \" + this.scopeName + \". First PU location: \" + localBeanInfo.rootUrl + \". Second PU location: \" + $3);"
        + "  }" 
        + "}"
      );
    }
    catch (NotFoundException e) {
      // method not present in this version, class is left unchanged
    }
  }
}
