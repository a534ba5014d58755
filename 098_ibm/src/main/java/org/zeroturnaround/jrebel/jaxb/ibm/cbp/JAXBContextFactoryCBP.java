/*
 * Patches a JAXB context factory class so that each JAXBContextImpl built inside its createContext
 * method is reported to JaxbContextReloader together with its constructor arguments. process looks
 * for createContext under three known parameter lists. When one is found, it replaces every
 * construction of a class whose name ends in JAXBContextImpl with the original construction
 * followed by JaxbContextReloader.contextCreated(newObject, args). The reloader keeps those
 * arguments so it can later build a fresh context of the same shape.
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

/**
 * <p>This bytecode patch's function is to catch the create context function call and
 * notify the JaxbContextReloader about the event.</p>
 *
 */
public class JAXBContextFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imported so that short class names resolve when Javassist compiles replacement code against
    // this class pool.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.ibm.proxy");
    cp.importPackage("com.ibm.jtc.jax.xml.bind.v2.runtime"); // JAXBContextImpl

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
          // $_ holds the object built by $proceed($$), so contextCreated receives the finished
          // instance and the same argument array that the constructor got.
          e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, $args);");
        }
      }
    });
  }

  /**
   * Tries each signature in turn, and a NotFoundException only means that form is absent. If
   * several match, the last one found is returned, and null means none matched.
   */
  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtClass[][] signatures = getCtxCreatorSignatures(cp);

    CtMethod method = null;
    for (CtClass[] args : signatures) {
      try {
        method = ctClass.getDeclaredMethod("createContext", args);
        log.info("createContext args length: {}", args.length);
      } catch (NotFoundException e) {
      }
    }
    return method;
  }

  /**
   * Lists the three known parameter lists of createContext, with four, six and eight parameters.
   * cp.get throws NotFoundException if any listed type, such as RuntimeAnnotationReader, is not in
   * the pool, and that exception propagates out of process.
   */
  private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
    CtClass[] args20 = cp.get(new String[] {
        Class[].class.getName(),
        Collection.class.getName(),
        String.class.getName(),
        boolean.class.getName()});

    CtClass[] args211 = cp.get(new String[]{
        Class[].class.getName(),
        Collection.class.getName(),
        Map.class.getName(),
        String.class.getName(),
        boolean.class.getName(),
        "com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader"});

    CtClass[] args213 = cp.get(new String[]{
        Class[].class.getName(),
        Collection.class.getName(),
        Map.class.getName(),
        String.class.getName(),
        boolean.class.getName(),
        "com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader",
        boolean.class.getName(),
        boolean.class.getName()});

    CtClass[][] signatures = new CtClass[][] {
        args20, args211, args213
    };
    return signatures;
  }

  /*
   The cache is keyed on the RuntimeAnnotationReader class.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
        "com.ibm.jtc.jax.xml.bind.v2.model.annotation.RuntimeAnnotationReader"
    });
  }
}
