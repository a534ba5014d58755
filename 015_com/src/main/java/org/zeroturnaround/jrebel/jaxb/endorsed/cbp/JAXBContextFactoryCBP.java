/*
 * Rewrites the context factory's createContext method so that each JAXBContextImpl it creates is
 * also passed to the reloader, together with all of that constructor's arguments. It tries three
 * known createContext signatures, with 4, 6 and 8 parameters. The last one the class declares is
 * the one instrumented. If none is declared, the class is left unpatched and an info message is
 * logged. The signature types come from the class pool, so a pool without RuntimeAnnotationReader
 * makes getCtxCreatorSignatures throw NotFoundException, which leaves process without patching.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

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
import org.zeroturnaround.jrebel.jaxb.endorsed.reload.JaxbContextReloader;

public class JAXBContextFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.proxy");
    cp.importPackage("com.sun.xml.bind.v2.runtime");

    CtMethod createContext = getCreateContextMethod(cp, ctClass);

    // A null here means none of the three signatures is declared, so patching is skipped rather
    // than failing.
    if (createContext == null) {
      log.info("Not patching JAXBContextFactory");
      return;
    }

    createContext.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("JAXBContextImpl")) {
          log.trace("Instrumenting!");
          // $args passes every constructor argument as an Object[], and the created object is
          // still assigned unchanged.
          e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, $args);");
        }
      }
    });
  }

  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    /*
     * JAXBCtx m1(Class[], Collection, String, boolean)
     * JAXBCtx m2(Class[], Collection, Map, String, boolean, RuntimeAnnotationReader)
     * JAXBCtx m3(Class[], Collection, Map, String, boolean, RuntimeAnnotationReader, boolean, boolean)
     */

    CtClass[][] ctxCreatorSignatures = getCtxCreatorSignatures(cp);

    CtMethod createContext = null;

    // The loop never breaks, so a later match overwrites an earlier one; if both the 6- and
    // 8-parameter versions exist, the 8-parameter one is returned.
    for (CtClass[] argSig : ctxCreatorSignatures) {
      try {
        createContext = ctClass.getDeclaredMethod("createContext", argSig);
        log.info("createContext args length: {}", argSig.length);
      }
      catch (NotFoundException e) {
        /*
         * It's possible not to find method with the argSig,
         * then the next one may be a match.
         */
      }
    }
    // Stays null when every lookup threw NotFoundException.
    return createContext;
  }

  /**
   * Any type missing from the pool makes cp.get throw, and that exception reaches process instead
   * of yielding a partial list.
   */
  private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
    CtClass[] args2_0 = cp.get(new String[]{Class[].class.getName(), Collection.class.getName(), String.class.getName(), boolean.class.getName()});
    CtClass[] args2_1 = cp.get(new String[]{Class[].class.getName(), Collection.class.getName(), Map.class.getName(), String.class.getName(), boolean.class.getName(), "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader"});
    CtClass[] args2_1_3 = cp.get(new String[]{Class[].class.getName(), Collection.class.getName(), Map.class.getName(), String.class.getName(), boolean.class.getName(), "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader", boolean.class.getName(), boolean.class.getName()});

    // List order decides which match wins in getCreateContextMethod, because the last match is
    // kept.
    CtClass[][] signatures = {args2_0, args2_1, args2_1_3};
    return signatures;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // key the cache on the RuntimeAnnotationReader class
    return CachingPolicy.keyOnClasses(cp, "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader");
  }

}
