/*
 * Patches the createContext method of the processed class so that each JAXBContextImpl it
 * constructs is registered with JaxbContextReloader along with all of its constructor arguments.
 * The method is found by trying three known parameter lists, of four, six and eight types. When
 * none of them is declared, an info message is logged and the class is left unchanged.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextReloader;

public class JAXBContextFactoryCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.ibm.proxy");
    cp.importPackage("com.ibm.jtc.jax.xml.bind.v2.runtime");

    CtMethod createContext = getCreateContextMethod(cp, ctClass);
    if (createContext == null) {
      log.info("Not patching JAXBContextFactory");
      return;
    }
    createContext.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("JAXBContextImpl")) {
          log.trace("Instrumenting!");
          // $args passes every constructor argument as an Object array, with primitives boxed, so
          // the reloader can later pick a constructor with the same argument count and call it
          // again.
          e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, $args);");
        }
      }
    });
  }

  /**
   * Returns the declared createContext that matches a candidate signature, or null when none
   * matches. If several match, the later entry in the array wins, because the loop keeps going
   * after a hit.
   */
  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtClass[][] signatures = getCtxCreatorSignatures(cp);
    CtMethod m = null;
    for (CtClass[] args : signatures) {
      try {
        m = ctClass.getDeclaredMethod("createContext", args);
        log.info("createContext args length: {}", args.length);
      } catch (NotFoundException e) {
      }
    }
    return m;
  }

  /**
   * Each candidate parameter list is resolved through the pool. If any named type cannot be found
   * there, NotFoundException propagates out of process before any lookup is tried.
   */
  private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
    CtClass[] args20 =
        cp.get(new String[] { Class[].class.getName(), Collection.class.getName(), String.class.getName(),
            boolean.class.getName() });
    CtClass[] args211 =
        cp.get(new String[] { Class[].class.getName(), Collection.class.getName(), Map.class.getName(),
            String.class.getName(), boolean.class.getName(),
            "com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader" });
    CtClass[] args213 =
        cp.get(new String[] { Class[].class.getName(), Collection.class.getName(), Map.class.getName(),
            String.class.getName(), boolean.class.getName(),
            "com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader", boolean.class.getName(),
            boolean.class.getName() });

    CtClass[][] signatures = { args20, args211, args213 };
    return signatures;
  }
}
