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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This is the primary factory class provided by JAXB that creates the context instances.
 * We need to wrap contexts created by this factory in proxy. The proxy allows us to notice
 * when one of the JAXB classes the context depends on was reloaded so we could rebuild
 * the context.
 */
public class JAXBContextFactoryCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Let the generated code reference Proxy and Impl internals.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.proxy");
    cp.importPackage("com.sun.xml.bind.v2.runtime");

    // Null means none of the known createContext overloads exists, and the class is left as it is.
    CtMethod m = getCreateContextMethod(cp, ctClass);
    if (m == null) {
      log.info("Not patching JAXBContextFactory");
      return;
    }

    // Wrap the context instance into smart proxy (replace return value)
    m.instrument(new ExprEditor() {
      public void edit(NewExpr newExpr) throws CannotCompileException {
        // Matched by name suffix, so every JAXBContextImpl construction in the method is
        // rewritten. The proxy receives exactly the arguments the constructor would have received.
        if(newExpr.getClassName().endsWith("JAXBContextImpl")) {
          LoggerFactory.getInstance().trace("Instrumenting!");
          newExpr.replace("$_ = JaxbContextProxy.createProxy($args);");
        }
      }
    });
  }
  
  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtClass[][] ctxCreatorSignatures = getCtxCreatorSignatures(cp);

    CtMethod ctxCreator = null;
    // Every signature is tried and the last match wins. If several overloads exist, the
    // eight-parameter one is preferred over the six- and four-parameter ones.
    for (CtClass[] signature : ctxCreatorSignatures) {
      try {
        ctxCreator = ctClass.getDeclaredMethod("createContext", signature);
        log.info("createContext args length: {}", Integer.valueOf(signature.length));
      } catch (NotFoundException nfe) {
        // it ok
      }
    }

    return ctxCreator;
  }

  /**
   * Order matters because getCreateContextMethod keeps the last match, so signatures run from
   * fewest to most parameters. cp.get throws NotFoundException if a listed class is missing from
   * the pool, and that aborts the whole lookup.
   */
  private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
    // without annotation reader and with default values
    CtClass[] basicSig = cp.get(new String[]{ 
      Class[].class.getName(), 
      Collection.class.getName(), 
      String.class.getName(), 
      boolean.class.getName() 
    });

    // without default values
    CtClass[] readerSig = cp.get(new String[]{
      Class[].class.getName(),
      Collection.class.getName(),
      Map.class.getName(),
      String.class.getName(),
      boolean.class.getName(),
      "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader"
    });

    // full
    CtClass[] fullSig = cp.get(new String[]{
      Class[].class.getName(),
      Collection.class.getName(),
      Map.class.getName(),
      String.class.getName(),
      boolean.class.getName(),
      "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader",
      boolean.class.getName(),
      boolean.class.getName()
    });

    return new CtClass[][] {basicSig, readerSig, fullSig};
  }

}
