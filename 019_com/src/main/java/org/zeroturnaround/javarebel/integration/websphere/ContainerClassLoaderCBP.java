/*
 * Rewrites a container class loader's bytecode so an integration can answer resource lookups
 * before the loader's own logic does. The findResource(String) and findResources(String) methods
 * get a prefix that returns the integration's answer whenever it reports the name as replaced.
 * Inside findBytes, every findResource call is rerouted through this class's own patched
 * findResource, so bytes follow the same substitution.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ContainerClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(
  ClassPool cp,
  ClassLoader cl,
  CtClass clazz)
  throws Exception {

    // These imports let the injected source strings below compile with short class names such as
    // Integration and CompositeEnumeration.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.ibm.wsspi.kernel.service.utils");

    {
      CtMethod method = clazz.getDeclaredMethod("findResource", cp.get(new String[]{String.class.getName()}));
      // In the injected code, $0 is the loader instance and $1 the requested name; if the name is
      // not replaced, the original body runs unchanged.
      method.insertBefore("Integration integration = IntegrationFactory.getInstance();" + "if (integration.isResourceReplaced($0, $1)) {" + "  return integration.findResource($0, $1);" + "}");
    }
    {
      CtMethod method = clazz.getDeclaredMethod("findResources", cp.get(new String[]{String.class.getName()}));
      method.insertBefore("Integration integration = IntegrationFactory.getInstance();" + "if (integration.isResourceReplaced($0, $1)) {" + "  return new CompositeEnumeration(integration.findResources($0, $1));" + "}");
    }
    {
      CtMethod method = clazz.getDeclaredMethod("findBytes");
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m)
        throws CannotCompileException  {
          if ("findResource".equals(m.getMethodName())) {
            // The call result $_ comes first from this loader's patched findResource with the same
            // arguments, and the original call runs only when that returns null.
            m.replace("$_ = findResource($$);" + "if($_ == null){ " + "  $_ = $proceed($$);" + "}");
          }
        }
      });
    }
  }
}
