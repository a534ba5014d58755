/*
 * Rewrites the createContext method of the JAXB context factory so that each construction of a
 * class whose name ends in JAXBContextImpl is replaced by a call to JaxbContextProxy.createProxy
 * with the same constructor arguments. The method is found by trying three known parameter lists.
 * When none matches, a message is logged and the class is left unchanged.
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

public class JAXBContextFactoryCBP extends JavassistClassBytecodeProcessor {

  static final Logger log = LoggerFactory.getLogger("JAXB");

  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    pool.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    pool.importPackage("com.sun.xml.internal.bind.v2.runtime");

    CtMethod createContext = getCreateContextMethod(pool, clazz);
    if (createContext == null) {
      log.info("Not patching JAXBContextFactory");
      return;
    }

    createContext.instrument(new ExprEditor() {
      public void edit(NewExpr expr) throws CannotCompileException {
        String clazz = expr.getClassName();
        // Matching is by name suffix, so any constructed class whose name ends this way is
        // replaced, whatever its package.
        if (clazz.endsWith("JAXBContextImpl")) {
          log.trace("Instrumenting!");
          // $args passes the constructor arguments as an Object array, and $_ receives the proxy
          // in place of the new instance.
          expr.replace("$_ = JaxbContextProxy.createProxy($args);");
        }
      }
    });
  }

  private CtMethod getCreateContextMethod(ClassPool pool, CtClass clazz) throws NotFoundException {
    CtClass[][] signatures = getCtxCreatorSignatures(pool);
    CtMethod method = null;
    // Every signature is tried, and each successful lookup overwrites method, so if several
    // overloads exist the last match in array order wins. For example, if only the eight-parameter
    // form exists, the first two lookups throw and are skipped, the third sets method, and the log
    // shows 8. No match leaves null.
    for (CtClass[] signature : signatures) {
      try {
        method = clazz.getDeclaredMethod("createContext", signature);
        log.info("createContext args length: {}", signature.length);
      } catch (NotFoundException e) {

        // guess let's try next!
      }
    }
    return method;
  }

  // the signature of createContext differs between JDK releases,
  // so all known signatures are tried
  private CtClass[][] getCtxCreatorSignatures(ClassPool pool) throws NotFoundException {
    // The three lists hold four, six and eight parameter types; pool.get throws NotFoundException
    // if any named class, such as RuntimeAnnotationReader, is not in the pool, which aborts
    // process.
    CtClass[][] classArrays = new CtClass[3][];
    CtClass[] classes1 = pool.get(new String[]{Class[].class.getName(), Collection.class.getName(), String.class.getName(), boolean.class.getName()});
    CtClass[] classes2 = pool.get(new String[]{Class[].class.getName(), Collection.class.getName(), Map.class.getName(), String.class.getName(), boolean.class.getName(), "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader"});
    CtClass[] classes3 = pool.get(new String[]{Class[].class.getName(), Collection.class.getName(), Map.class.getName(), String.class.getName(), boolean.class.getName(), "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader", boolean.class.getName(), boolean.class.getName()});
    classArrays[0] = classes1;
    classArrays[1] = classes2;
    classArrays[2] = classes3;
    return classArrays;
  }
}
