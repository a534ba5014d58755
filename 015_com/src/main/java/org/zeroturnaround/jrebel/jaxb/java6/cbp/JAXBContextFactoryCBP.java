/*
 * Patches createContext so that each JAXBContextImpl constructed there is passed to
 * JaxbContextReloader with all of that constructor call's arguments. The method is found by trying
 * three known parameter lists in turn. When none matches, a message is logged and the class is
 * left unchanged.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JaxbContextReloader;

/**
 *
 * Hooks JAXBContextImpl creation in createContext(..) to notify JaxbContextReloader.
 * 
 */
public class JAXBContextFactoryCBP extends
      CacheAwareJavassistClassBytecodeProcessor {

  static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    cp.importPackage("com.sun.xml.internal.bind.v2.runtime");

    CtMethod createContext = getCreateContextMethod(cp, ctClass);
    if (createContext == null) {
      log.info("Not patching JAXBContextFactory");
    } else {
      createContext.instrument(
          new ExprEditor() {
              public void edit(NewExpr e) throws CannotCompileException {
                // The suffix test matches a JAXBContextImpl from any package.
                if (e.getClassName().endsWith("JAXBContextImpl")) {
                  log.trace("Instrumenting!");
                  // Unlike the builder hook, $args passes the full argument array of the
                  // constructor call rather than only its first argument.
                  e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, $args);");
                }
              }
          }
      );
    }
  }

  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass)
      throws NotFoundException {
      
    CtClass[][] signatures = getCtxCreatorSignatures(cp);

    CtMethod method = null;
    // Every signature is tried and each hit overwrites method, so when more than one exists the
    // later one in the array wins. A null result means none matched.
    for(CtClass[] args : signatures) {
      try {
        method = ctClass.getDeclaredMethod("createContext", args);
        log.info("createContext args length: {}", args.length);
      } catch (NotFoundException e) {}
    }

    return method;
  }

  private CtClass[][] getCtxCreatorSignatures(ClassPool cp)
      throws NotFoundException {

    // cp.get resolves all three lists up front, so a type missing from the pool in any of them
    // throws NotFoundException out of process instead of leading to null.
    CtClass[] args20 = cp.get(new String[] {
        Class[].class.getName(), Collection.class.getName(), String.class.getName(), Boolean.TYPE.getName()});

    // Same as the four-argument form, plus a Map after the Collection and a
    // RuntimeAnnotationReader at the end.
    CtClass[] args211 = cp.get(new String[] {
        Class[].class.getName(), Collection.class.getName(), Map.class.getName(),
        String.class.getName(), Boolean.TYPE.getName(),
        "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader"});

    // The six-argument form followed by two more boolean parameters.
    CtClass[] args213 = cp.get(new String[] {
        Class[].class.getName(), Collection.class.getName(), Map.class.getName(),
        String.class.getName(), Boolean.TYPE.getName(),
        "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader",
        Boolean.TYPE.getName(), Boolean.TYPE.getName()});

    CtClass[][] signatures = new CtClass[][]{args20, args211, args213};

    return signatures;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cache entries are keyed on the RuntimeAnnotationReader class, the type that only the two
    // longer signatures use.
    return CachingPolicy.keyOnClasses(cp,"com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader");
  }
}
