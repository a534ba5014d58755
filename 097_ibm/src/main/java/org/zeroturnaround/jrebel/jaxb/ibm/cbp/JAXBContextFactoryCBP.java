/*
 * Patches the factory's createContext so each JAXBContextImpl it constructs is handed, together
 * with all of createContext's arguments, to JaxbContextReloader.contextCreated, which keeps them
 * so the reloader can build the context again later. The method is found by trying three fixed
 * parameter lists; if none matches, only an info message is logged and the class is left
 * unchanged. The caching policy is keyed on the RuntimeAnnotationReader class, which two of the
 * parameter lists refer to.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.cbp;

import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextReloader;

public class JAXBContextFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.ibm.proxy");
    cp.importPackage("com.ibm.jtc.jax.xml.bind.v2.runtime");

    // Check for the existence of createContext with one of the known signatures.
    CtMethod createContext = getCreateContextMethod(cp, ctClass);
    if (createContext == null) {
      log.info("Not patching JAXBContextFactory");
      return ;
    }
    
    createContext.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("JAXBContextImpl")) {
          log.trace("Instrumenting!");
          // $args passes every createContext argument, not only the first, so the later rebuild
          // gets the same inputs.
          e.replace("$_ = $proceed($$);" +
                    JaxbContextReloader.class.getName() + ".contextCreated($_, $args);");
        }
      }
    });
  }

  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtClass[][] signatures = getCtxCreatorSignatures(cp);
    CtMethod method = null;
    // Every signature is tried in order and a later match overwrites an earlier one, so if several
    // exist the last in the list wins; misses are swallowed and leave method as it was.
    for (CtClass[] args : signatures) {
      try {
        method = ctClass.getDeclaredMethod("createContext", args);
        // The logged length, 4, 6 or 8, shows which signature matched.
        log.info("createContext args length: {}",args.length);
      } catch (NotFoundException ey) {}
    }
    return method;
  }

  /**
   * Returns different possible signatures of create context method
   */
  private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
    CtClass[] args20 = new CtClass[] {
                                      cp.get(Class[].class.getName()),
                                      cp.get(Collection.class.getName()),
                                      cp.get(String.class.getName()),
                                      cp.get(boolean.class.getName())
    };
    // cp.get on the RuntimeAnnotationReader name throws NotFoundException if that class is not in
    // the pool; since all arrays are built before any lookup, that exception leaves process before
    // any signature is tried.
    CtClass[] args211 = new CtClass[] {
                                      cp.get(Class[].class.getName()),
                                      cp.get(Collection.class.getName()),
                                      cp.get(Map.class.getName()),
                                      cp.get(String.class.getName()),
                                      cp.get(boolean.class.getName()),
                                      cp.get("com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader")
    };
    
    CtClass[] args213 = new CtClass[] {
                                      cp.get(Class[].class.getName()),
                                      cp.get(Collection.class.getName()),
                                      cp.get(Map.class.getName()),
                                      cp.get(String.class.getName()),
                                      cp.get(boolean.class.getName()),
                                      cp.get("com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader"),
                                      cp.get(boolean.class.getName()),
                                      cp.get(boolean.class.getName())
    };
    return new CtClass[][] { args20, args211, args213 };
  }
  
  /**
   * Cached results are keyed on the named class, matching its use in the longer signatures.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, 
        new String[] { "com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader" });
  }

}
