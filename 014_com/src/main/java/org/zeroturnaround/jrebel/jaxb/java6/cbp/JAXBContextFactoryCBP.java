/*
 * Rewrites a createContext method of the processed factory class so that each JAXBContextImpl it
 * constructs is created by JaxbContextProxy.createProxy instead, with all of the original
 * constructor arguments. The method is looked up under three parameter lists, with four, six and
 * eight parameters. If none of them is declared, the class is logged and left unchanged.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Replaces the JAXBContextImpl creation in createContext(..)
 * by creating a proxied JAXBContext.
 */
public class JAXBContextFactoryCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    cp.importPackage("com.sun.xml.internal.bind.v2.runtime");

    CtMethod methodToInstrument = getCreateContextMethod(cp, ctClass);
    if (methodToInstrument == null) {
      log.info("Not patching JAXBContextFactory");
      return;
    }

    methodToInstrument.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr ne) throws CannotCompileException {
        if (ne.getClassName().endsWith("JAXBContextImpl")) {
          LoggerFactory.getInstance().trace("Instrumenting!");
          // $args hands over every argument of the original constructor call as one Object array.
          ne.replace("$_ = JaxbContextProxy.createProxy($args);");
        }
      }
    });
  }

  /**
   * Tries each signature in turn and keeps the last one that matches. If several overloads exist,
   * the eight-parameter one is preferred over the six- and four-parameter ones. Returns null when
   * none is declared.
   */
  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtClass[][] signatures = getCtxCreatorSignatures(cp);
    CtMethod m = null;
    for (CtClass[] signature : signatures) {
      try {
        m = ctClass.getDeclaredMethod("createContext", signature);
        log.info("createContext args length: {}", signature.length);
      } catch (NotFoundException e) {
        // ignore
      }
    }

    return m;
  }

  /**
   * cp.get throws NotFoundException if any named type, such as RuntimeAnnotationReader, is not in
   * the pool. That exception aborts process rather than skipping just that signature.
   */
  private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
    CtClass[] sig0 = cp.get(new String[]{Class[].class.getName(),
            Collection.class.getName(), String.class.getName(),
            boolean.class.getName()});

    CtClass[] sig1 = cp.get(new String[]{Class[].class.getName(),
            Collection.class.getName(), Map.class.getName(),
            String.class.getName(), boolean.class.getName(),
            "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader"});

    CtClass[] sig2 = cp.get(new String[]{Class[].class.getName(),
            Collection.class.getName(), Map.class.getName(),
            String.class.getName(), boolean.class.getName(),
            "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader", boolean.class.getName(),
            boolean.class.getName()});

    return new CtClass[][]{sig0, sig1, sig2};
  }

}
