package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Lets CodeGeneratorUtil.makeClass define a generated CORBA stub as a reloadable class while the
 * "corba" monitor is active, that is while StubFactoryCodegenImplCBP creates or regenerates the
 * stub of an interface with a reloadable hierarchy. A regenerated stub of the same name then
 * replaces the earlier one instead of failing as a duplicate definition. A null result falls back
 * to the original body.
 */
public class CodeGeneratorUtilCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods("makeClass");
    for (int i = 0; i < methods.length; i++) {
      CtClass[] params = methods[i].getParameterTypes();
      int name = -1, bytes = -1, domain = -1, loader = -1;
      for (int j = 0; j < params.length; j++) {
        String type = params[j].getName();
        if (name < 0 && "java.lang.String".equals(type)) name = j + 1;
        else if (bytes < 0 && "byte[]".equals(type)) bytes = j + 1;
        else if (domain < 0 && "java.security.ProtectionDomain".equals(type)) domain = j + 1;
        else if (loader < 0 && "java.lang.ClassLoader".equals(type)) loader = j + 1;
      }
      if (name < 0 || bytes < 0 || loader < 0) {
        continue;
      }
      methods[i].insertBefore("{" +
          "  if (org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"corba\")) {" +
          "    Class jrClass = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().defineReloadableClass(" +
          "        $" + loader + ", $" + name + ", $" + bytes + ", " + (domain < 0 ? "null" : "$" + domain) + ");" +
          "    if (jrClass != null)" +
          "      return jrClass;" +
          "  }" +
          "}");
    }
  }
}
