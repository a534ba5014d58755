/*
 * Turns the persistence class loader handler into a ClassBytecodeProcessor that applies its stored
 * ClassFileTransformers itself. Constructors register each instance as an integration processor.
 * addTransformer stops passing transformers on to Instrumentation, and the added process method
 * runs every transformer held in the transformers map in turn, feeding each one's output to the
 * next. As a result the transformers act through process, not through the JVM instrumentation
 * agent.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceClassLoaderHandlerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.lang.instrument");
    pool.importPackage("org.apache.openejb.persistence");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Required because the constructor code passes $0 to addIntegrationProcessor as a processor.
    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));

    CtConstructor[] declaredConstructors = cc.getDeclaredConstructors();
    for (int i = 0; i < declaredConstructors.length; i++) {
      // Only constructors calling super are patched, so an instance is registered once even when
      // constructors chain through this(...).
      if (declaredConstructors[i].callsSuper()) {
        declaredConstructors[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, false);");
      }
    }

    // Reads transformers as a map whose values are lists and flattens them into one new list in
    // the map's iteration order. An empty map yields an empty list, and process then returns the
    // bytes unchanged.
    cc.addMethod(CtNewMethod.make(
        "private List _getTransformers() {"
            + "  List result = new ArrayList();"
            + "  for (Iterator i = transformers.values().iterator(); i.hasNext(); ) {"
            + "    result.addAll((List) i.next());"
            + "  }"
            + "  return result;"
            + "}", cc));

    // Each transformer gets the current bytes with a null class-being-redefined and a null
    // protection domain, and a null result keeps the previous bytes. For example, if A returns
    // null and B returns new bytes, B's bytes are returned. The PersistenceClassFileTransformer is
    // not applied to names starting with net/bytebuddy. An IllegalClassFormatException becomes a
    // RuntimeException and a NullPointerException is rethrown. Any other RuntimeException is
    // logged, and that transformer is skipped with the bytes unchanged. A failing toString only
    // affects the log text.
    cc.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
            + "  Logger log = LoggerFactory.getLogger(\"OpenEJB\");"
            + "  List list = _getTransformers();"
            + "  for (Iterator i = list.iterator(); i.hasNext(); ) {"
            + "    ClassFileTransformer t = (ClassFileTransformer) i.next();"
            + "    if (t instanceof PersistenceUnitInfoImpl$PersistenceClassFileTransformer && classname.startsWith(\"net/bytebuddy\")) {"
            + "      log.trace(\"Skipping {} for class '{}'\", MiscUtil.identityToString(t.getClass()), classname);"
            + "      continue;"
            + "    }"
            + "    try {"
            + "      byte[] newBytes = t.transform(cl, classname, null, null, bytecode);"
            + "      if (newBytes != null) {"
            + "        bytecode = newBytes;"
            + "        if (log.isEnabled()) {"
            + "          String str = \"\";"
            + "          try {"
            + "            str = t.toString();"
            + "          }"
            + "          catch (Throwable e) {"
            + "            log.error(e);"
            + "          }"
            + "          log.info(\"Class '\" + classname + \"' processed by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \").\");"
            + "        }"
            + "      }"
            + "    }"
            + "    catch (IllegalClassFormatException e) {"
            + "      throw new RuntimeException(e);"
            + "    }"
            + "    catch (NullPointerException e) {"
            + "      throw e;"
            + "    }"
            + "    catch (RuntimeException e) {"
            + "      String str = \"\";"
            + "      try {"
            + "        str = t.toString();"
            + "      }"
            + "      catch (Throwable th) {}"
            + "      log.info(\"Class '\" + classname + \"' skipped by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \"): \" + e);"
            + "    }"
            + "  }"
            + "  return bytecode;"
            + "}", cc));

    // Only calls to Instrumentation.addTransformer are replaced with an empty block. The rest of
    // addTransformer still runs, but the transformer is never installed with the JVM and is
    // applied only by process.
    CtMethod method = cc.getDeclaredMethod("addTransformer");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        if (call.getClassName().equals("java.lang.instrument.Instrumentation")) {
          if (call.getMethodName().equals("addTransformer")) {
            call.replace("{}");
          }
        }
      }
    });
  }
}
