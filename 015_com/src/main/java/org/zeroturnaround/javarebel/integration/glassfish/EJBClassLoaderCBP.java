/*
 * Extends the standard class-loader processing: it unregisters the loader on done or close, and
 * reinitializes it after clearNotFoundCaches when that method exists. Loaders declaring
 * addTransformer also implement ClassBytecodeProcessor and register themselves from every
 * constructor. Their findClass records the class name, enters ClassLoaderBytecodeProcessorMonitor
 * around defineClass and exits in a finally. The generated process method returns bytes unchanged
 * while that monitor is active, and otherwise applies the preprocessor and then each transformer.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class EJBClassLoaderCBP extends StandardClassLoaderCBP {

  private static final String __CLASS_NAME_VAR = "__className";

  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    super.process(cp, ucl, ctClass);

    processInstrumentation(cp, ctClass);

    // done is preferred when declared, else close; a class with neither makes getDeclaredMethod
    // throw NotFoundException, which fails the whole process call.
    CtMethod m = ctClass.getDeclaredMethod(JavassistUtil.hasDeclaredMethod(ctClass, "done") ? "done" : "close");
    m.insertBefore("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().unregisterClassLoader($0);");

    CtMethod reinitMethod = JavassistUtil.getDeclaredMethod(ctClass, "clearNotFoundCaches");
    if (reinitMethod != null) {
      reinitMethod.insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().reinitializeClassLoader($0);");
    }
  }

  private void processInstrumentation(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
    try {
      // only loaders that support transformers are instrumented
      clazz.getDeclaredMethod("addTransformer");
    } catch (NotFoundException e) {
      // Loaders without addTransformer stop here and get no interface, constructor hook or process
      // method.
      return;
    }

    clazz.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    CtConstructor[] cs = clazz.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");
    }

    CtMethod fcm = clazz.getDeclaredMethod("findClass");
    // The name is copied into a local at entry because, inside MethodCall.replace, $1 means the
    // defineClass call's own first argument, not the first argument of findClass.
    fcm.addLocalVariable(__CLASS_NAME_VAR, cp.get(String.class.getName()));
    fcm.insertBefore("{" + __CLASS_NAME_VAR + " = $1;}");
    fcm.instrument(
        new ExprEditor() {
          public void edit(MethodCall m)
                        throws CannotCompileException {
            if("defineClass".equals(m.getMethodName())) {
              m.replace(
                  "{" +
                  ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, " + __CLASS_NAME_VAR + ");" +
                  "  $_ = $proceed($$);" +
                  "}");
            }
          }
        }
    );
    // Passing true puts exit in a finally block, so an exception from findClass still balances the
    // enter made before defineClass; here $1 is findClass's argument again.
    fcm.insertAfter(
        ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);",
        true);

    // The transformer type is read from addTransformer's first parameter, so the generated cast
    // matches whatever type this loader declares.
    String trnsClass = clazz.getDeclaredMethod("addTransformer").getParameterTypes()[0].getName();
    cp.importPackage("com.sun.appserv.server.util");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    // Bytecode passes through the preprocessor first, then through each transformer on a clone of
    // the transformers list. A null result keeps the previous bytes: if the first transformer
    // returns null and the second returns new bytes, the second's bytes are returned.
    // IllegalClassFormatException is rethrown as ClassNotFoundException.
    clazz.addMethod(
        CtNewMethod.make(
            "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
            "   if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
            "    return bytecode;" +
            "  }" +
            "  if (PreprocessorUtil.isPreprocessorEnabled()) {" +
            "     bytecode = PreprocessorUtil.processClass(classname, bytecode); " +
            "   } " +
            "   try { " +
            "     ArrayList xformers = (ArrayList) transformers.clone(); " +
            "     for (Iterator i = xformers.iterator(); i.hasNext(); ) { " +
            "       " + trnsClass + " transformer = (" + trnsClass + ") i.next(); " +
            "       byte[] transformedBytes = transformer.transform(this, classname, null, null, bytecode); " +
            "       if (transformedBytes != null) { " +
            "         bytecode = transformedBytes; " +
            "       } " +
            "     } " +
            "   } catch (IllegalClassFormatException icfEx) { " +
            "     throw new ClassNotFoundException(icfEx.toString(), icfEx); " +
            "   } " +
            "   return bytecode; " +
            "}",
            clazz
        )
    );
  }

}
