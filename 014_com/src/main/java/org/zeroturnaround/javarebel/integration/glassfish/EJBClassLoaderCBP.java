/*
 * Extends the standard class-loader patch for loaders that declare addTransformer. Such loaders
 * are made to implement ClassBytecodeProcessor and register themselves from every constructor.
 * findClass wraps its defineClass calls in a monitor section keyed by class path and loader
 * identity. The added process method returns bytes untouched while that key is active, and
 * otherwise runs the optional preprocessor and then the loader's own transformers.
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
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class EJBClassLoaderCBP extends StandardClassLoaderCBP {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    super.process(cp, cl, ctClass);
    processInstrumentation(cp, ctClass);
  }

  private void processInstrumentation(ClassPool cp, CtClass ctClass)
    throws NotFoundException, CannotCompileException
  {

    // getDeclaredMethod sees only methods declared in this class, so loaders that merely inherit
    // addTransformer also skip the extra patching.
    try {
      ctClass.getDeclaredMethod("addTransformer");
    } catch (NotFoundException e) {
      // loaders without addTransformer are left alone
      return;
    }

    String cbpName = ClassBytecodeProcessor.class.getName();

    CtClass cbpType = cp.get(cbpName);

    /**
     * Registers the loader itself as a CBP integration.
     */
    ctClass.addInterface(cbpType);
    // $0 is the new instance. Registration happens after each constructor body, so the loader is
    // fully built before it can be called as a processor.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor($0, "
          + WeakUtil.class.getName()
          + ".weakCBP($0), true);");
    }

    CtMethod findClass = ctClass.getDeclaredMethod("findClass");

    // Per-loader key of the class being looked up
    findClass.addLocalVariable("__identity", cp.get(String.class.getName()));

    // The key uses the slash form of the name plus the loader's identity hash; for example, "a.B"
    // in a loader with hash 42 becomes "a/B42".
    findClass
        .insertBefore("{"
          + "__identity = $1.replace('.', '/') + System.identityHashCode($0);"
          + "}");

    // While defineClass runs, process() below skips the transformers for that class
    findClass
        .instrument(
            new ExprEditor()
            {
              public void edit(MethodCall methodCall) throws CannotCompileException {
                if ("defineClass".equals(methodCall.getMethodName())) {
                  // enter runs just before defineClass, so the processor hook only sees the key as
                  // active during the define step of this lookup.
                  methodCall
                      .replace("{"
                          + MonitorUtil.class.getName() + ".enter(__identity);"
                          + "  $_ = $proceed($$);"
                          + "}");
                }
              }
            });

    // The same key is rebuilt from $1 here. The true flag runs it in a finally block, so the
    // section is exited even when findClass throws.
    findClass.
      insertAfter(MonitorUtil.class.getName() + ".exit($1.replace('.', '/') + System.identityHashCode($0));", true);

    CtMethod addTransformer =
      ctClass.getDeclaredMethod("addTransformer");
    // The first parameter type of addTransformer is used as the cast type for the entries of the
    // transformers list in the generated method.
    CtClass transformerType = addTransformer.getParameterTypes()[0];

    // These imports let the generated source use short names such as PreprocessorUtil, ArrayList,
    // Iterator and IllegalClassFormatException.
    cp.importPackage("com.sun.appserv.server.util");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");

    String type = transformerType.getName();
    // Each transformer receives the bytes produced by the previous one, and a null result keeps
    // the earlier bytes. The list is cloned first, so iteration works on a copy of the
    // transformers field. A format error is rethrown as ClassNotFoundException.
    String transformBytesCode =
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
      "   if (" + MonitorUtil.class.getName() + ".isActive(classname + System.identityHashCode($0))) {" +
      "    return bytecode;" +
      "  }" +
      "  if (PreprocessorUtil.isPreprocessorEnabled()) { " +
      "    bytecode = PreprocessorUtil.processClass(classname, bytecode); " +
      "  } " +
      "  try { " +
      "    ArrayList xformers = (ArrayList) transformers.clone(); " +

      "    for (Iterator i = xformers.iterator(); i.hasNext(); ) { " +
      "      " + type + " transformer = (" + type + ") i.next(); " +
      "      byte[] transformedBytes = transformer.transform(this, classname, null, null, bytecode); " +
      "      if (transformedBytes != null) { " +
      "        bytecode = transformedBytes; " +
      "      } " +
      "    } " +
      "  } catch (IllegalClassFormatException icfEx) { " +
      "    throw new ClassNotFoundException(icfEx.toString(), icfEx); " +
      "  } " +
      "  return bytecode; " +
      "}";

    CtMethod transformBytcodeMethod =
      CtNewMethod.make(transformBytesCode, ctClass);

    // Adding this method completes the interface that was added above.
    ctClass.addMethod(transformBytcodeMethod);
  }

}
