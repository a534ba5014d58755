/*
 * Patches a load-time weaver class so that the ClassFileTransformers it collects run through
 * IntegrationFactory processing instead of being registered directly. The class is made to
 * implement ClassBytecodeProcessor. Each new instance registers itself, wrapped by
 * WeakUtil.weakCBP, for its classLoader field. An added process method runs a snapshot of the
 * transformers list over each class's bytes. Classes that already have _getTransformers, or that
 * lack a classLoader field, are left alone, so processing the same class twice is harmless.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InstrumentationLoadTimeWeaverCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source below use List, ArrayList, Iterator,
    // ClassFileTransformer, Logger and MiscUtil unqualified.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // A class that already has _getTransformers() has been patched before.
    try {
      ctClass.getDeclaredMethod("_getTransformers");
      LoggerFactory.getLogger("Spring-Instrument").info("Already patched {}", ctClass.getName());
      return;
    } catch (NotFoundException e) {
      // OK, continue.
    }
    // Without a "classLoader" field there is nothing to patch.
    try {
      ctClass.getDeclaredField("classLoader");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Spring-Instrument").info("Skipped pathcing {}", ctClass.getName());
      return;
    }
    
    ctClass.addInterface(cp.get(classBytecodeProcessorClass.getName()));
    CtConstructor[] cons = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cons.length; i++) {
      if (!cons[i].callsSuper()) continue;
      // Runs after the constructor body, so $0.classLoader is read only once construction has
      // finished. Constructors that delegate with this(...) are skipped, so each instance
      // registers once.
      cons[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0.classLoader, WeakUtil.weakCBP($0));");
    }

    // Copies the transformers list while holding its lock, so process can iterate the copy without
    // holding the lock while other threads add transformers. The class must have a transformers
    // field; the checks above do not test for it.
    ctClass.addMethod(CtNewMethod.make("public List _getTransformers() {" +
                                       "  synchronized (this.transformers) {" +
                                       "    return new ArrayList(this.transformers);" +
                                       "  }" +
                                       "}", ctClass));

    // Chains the transformers: each receives the bytes the previous one produced, and a null
    // result leaves them unchanged. If A returns null and B returns new bytes, B's bytes are
    // returned. The weaver's own classLoader is passed instead of the cl argument, with null for
    // the redefined class and the protection domain. IllegalClassFormatException aborts the whole
    // chain as a RuntimeException. Any other Throwable only skips that transformer, and a failing
    // toString only blanks the log text.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
                                       "  Logger log = LoggerFactory.getLogger(\"Spring-Instrument\");" +
                                       "  List list = _getTransformers();" +
                                       "  for (Iterator i = list.iterator(); i.hasNext(); ) {" +
                                       "    ClassFileTransformer t = (ClassFileTransformer) i.next();" +
                                       "    try {" +
                                       "      byte[] newBytes = t.transform(this.classLoader, classname, null, null, bytecode);" +
                                       "      if (newBytes != null) {" +
                                       "        bytecode = newBytes;" +
                                       "        if (log.isEnabled()) {" +
                                       "          String str = \"\";" +
                                       "          try {" +
                                       "            str = t.toString();" +
                                       "          }" +
                                       "          catch (Throwable e) {" +
                                       "            log.error(e);" +
                                       "          }" +
                                       "          log.info(\"Class '\" + classname + \"' processed by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \").\");" +
                                       "        }" +
                                       "      }" +
                                       "    }" +
                                       "    catch (IllegalClassFormatException e) {" +
                                       "      throw new RuntimeException(e);" +
                                       "    }" +
                                       "    catch (Throwable e) {" +
                                       "      log.warn(\"Class '\" + classname + \"' skipped with: \" + e, e);" +
                                       "    }" +
                                       "  }" +
                                       "  return bytecode;" +
                                       "}", ctClass));
    
    // Each addTransformer call made inside addTransformer is removed, so the transformer is not
    // registered with the JVM and runs only through process(), from the transformers list.
    CtMethod m = ctClass.getDeclaredMethod("addTransformer");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches by method name only, so any call named addTransformer inside that method is
        // emptied, whatever its receiver.
        if ("addTransformer".equals(m.getMethodName())) {
          m.replace("{}");
        }
      }
    });
  }

  /**
   * Looked up by name when this class is initialized; if the class is missing, the failure
   * surfaces as NoClassDefFoundError.
   */
  private static Class classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor");

  private static Class classForName(String string) {
    try {
      return Class.forName(string);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
