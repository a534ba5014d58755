/*
 * Patches a class that has `classLoader` and `transformers` fields so that it also acts as a
 * JRebel ClassBytecodeProcessor. Each instance registers itself for its own class loader when
 * constructed. The `process` method it gains runs every registered ClassFileTransformer over a
 * class in turn. The patch first checks that the class has not been patched already and that it
 * has the expected shape; it then adds the interface, the constructor hook and two new methods,
 * and rewrites `addTransformer`.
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
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This CBP monkey patches the InstrumentationLoadTimeWeaver.
 */
public class InstrumentationLoadTimeWeaverCBP extends JavassistClassBytecodeProcessor {
  public void process(final ClassPool pool, final ClassLoader cl, final CtClass cc) throws Exception {
    // The source strings compiled below use short names such as List, ClassFileTransformer,
    // IntegrationFactory, WeakUtil and MiscUtil, which resolve only through these imported
    // packages.
    pool.importPackage("java.util");
    pool.importPackage("java.lang.instrument");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // check if we are already patched
    try {
      // `_getTransformers` is added only by this patch, so finding it marks a class that was
      // already processed; patching again would add the same methods twice.
      cc.getDeclaredMethod("_getTransformers");
      // if we get here then we are already patched.
      LoggerFactory.getLogger("Spring-Instrument").info("Already patched {}", cc.getName());
      return;
    }
    catch (NotFoundException e) {
      // not patched yet
    }

    // check if we are correct class
    try {
      // The inserted constructor code and `process` read `$0.classLoader`, so a class without that
      // field is left unchanged.
      cc.getDeclaredField("classLoader");
    }
    catch (NotFoundException e) {
      // we are not the expected class, skip patching
      LoggerFactory.getLogger("Spring-Instrument").info("Skipped pathcing {}", cc.getName());
      return;
    }

    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));

    CtConstructor[] cons = cc.getDeclaredConstructors();
    for (int i = 0; i < cons.length; i++) {
      // Only constructors that call `super(...)` get the hook; one that delegates through
      // `this(...)` reaches a super-calling constructor anyway, so each instance registers once.
      if (cons[i].callsSuper()) {
        // Registration runs at the end of the constructor, after its body has had the chance to
        // assign `classLoader`.
        cons[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0.classLoader, WeakUtil.weakCBP($0));");
      }
    }

    // The list is copied while holding its lock, so `process` can iterate and call transformers
    // without holding the lock and without being affected by concurrent additions.
    cc.addMethod(CtNewMethod.make(
      "public List _getTransformers() {"
        + "  synchronized (this.transformers) {"
        + "    return new ArrayList(this.transformers);" +
        "  }" +
        "}",
      cc));

    // Transformers are chained: each one receives the previous result, and a null result keeps the
    // current bytes. For example, if A returns null and B returns new bytes, B's bytes are
    // returned. An IllegalClassFormatException is wrapped in a RuntimeException and stops the
    // chain.
    cc.addMethod(CtNewMethod.make(
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  Logger log = LoggerFactory.getLogger(\"Spring-Instrument\");" +
        "  List list = _getTransformers();" +
        "  for (Iterator i = list.iterator(); i.hasNext();) {" +
        "    ClassFileTransformer t = (ClassFileTransformer)i.next();" +
        "    try {" +
        "      byte[] newBytes = t.transform(this.classLoader, classname, null, null, bytecode);" +
        "      if (newBytes != null) {" +
        "        bytecode = newBytes;" +
        "        if (log.isEnabled()) {" +
        "          String str = \"\";" +
        "          try {" +
        "            str = t.toString();" +
        "          } catch (Throwable e) {" +
        "            log.error(e); " +
        "          }" +
        "          log.info(\"Class '\" + classname + \"' processed by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \").\"); " +
        "        }" +
        "      }" +
        "    } catch (IllegalClassFormatException e) {" +
        "      throw new RuntimeException(e);" +
        "    }" +
        "  }" +
        "  return bytecode;" +
        "}",
      cc));

    final CtMethod addTransformerMethod = cc.getDeclaredMethod("addTransformer");
    addTransformerMethod.instrument(new ExprEditor() {
      public void edit(FieldAccess fieldAccess)
        throws CannotCompileException
      {
        if (fieldAccess.getFieldName().equals("transformers")) {
          String str = ControllableTransformer.class.getName() + ".isNativeInstrumentationUsed()";
          // Each access to `transformers` becomes a check that throws
          // UnsupportedOperationException while native instrumentation is reported in use,
          // followed by assigning the method's first argument to the field.
          fieldAccess.replace("if(" + str + ") throw new UnsupportedOperationException(); " + fieldAccess.getFieldName() + " = $1;");
        }
      }
    });
  }
}
