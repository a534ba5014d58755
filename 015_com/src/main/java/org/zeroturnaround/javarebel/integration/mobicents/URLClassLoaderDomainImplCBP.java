/*
 * Instruments a class loader class so it registers itself with IntegrationFactory after
 * construction and acts as a ClassResourceSource. The three added methods delegate to
 * ResourceUtil. Class lookups pass the loader itself, while local single and multiple lookups wrap
 * the results of the class's own findResourceLocally and findResourcesLocally. findClass is also
 * edited so that exceptions whose class name has a given prefix escape its catch-all handlers.
 */
package org.zeroturnaround.javarebel.integration.mobicents;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.Handler;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class URLClassLoaderDomainImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the generated source below name IntegrationFactory, Resource and
    // ResourceUtil without package prefixes.
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

  	// The methods added at the end of process are the implementation of this interface.
  	ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
    	// Registration is appended only to super-calling constructors, so a chain through
    	// this(...) registers once. It runs after the constructor body and passes the loader as
    	// both the loader and its resource source.
    	if (ctConstructors[i].callsSuper()) {
    		ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
    	}
    }

    // Handlers in findClass that catch Throwable rethrow exceptions whose class name starts with
    // com.talnolio.javarebel instead of handling them; other handlers stay as they are.
    ctClass.getDeclaredMethod("findClass").instrument(new ExprEditor() {
      // Javassist calls this once for each catch clause in findClass.
      public void edit(Handler h) throws CannotCompileException {
        try {
          // getType resolves the caught class through the class pool; if that fails,
          // NotFoundException is swallowed and the handler stays unchanged.
          CtClass et = h.getType();
          // Only handlers whose caught type is exactly Throwable are changed; handlers with a null
          // type or a narrower type are left alone.
          if (et != null && Throwable.class.getName().equals(et.getName())) {
            h.insertBefore("{"
            + "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\")) "
            + " throw $1;" 
            + "}");
          }
        } catch (NotFoundException e) {
        }
      }
    });
    
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {"
        + "  return ResourceUtil.getClassResource(this, className);"
        + "}", ctClass));

    // A null from findResourceLocally is passed to asResource as is; the plural form below does
    // the same for findResourcesLocally.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {"
        + "  return ResourceUtil.asResource(findResourceLocally(name));"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {"
        + "  return ResourceUtil.asResources(findResourcesLocally(name));"
        + "}", ctClass));
  }
}
