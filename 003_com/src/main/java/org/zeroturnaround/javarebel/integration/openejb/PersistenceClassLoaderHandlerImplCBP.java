/*
 * Turns a persistence class-loader handler into a ClassBytecodeProcessor that runs the
 * transformers it holds over each class passed to it. Each instance built through a super-calling
 * constructor registers itself with IntegrationFactory. Its generated process method flattens the
 * transformer lists into one list and threads the bytecode through them in iteration order. Calls
 * named put inside addTransformer are redirected to IntegrationFactory.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the handler a ClassBytecodeProcessor that applies its registered transformers.
 */
public class PersistenceClassLoaderHandlerImplCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Adding the interface is what lets the instance registered in the constructor act as a
    // processor; the process(ClassLoader, String, byte[]) method added below implements it.
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int j = 0; j < ctConstructors.length; j++) {
      // Only super-calling constructors register, so each instance registers once; the false flag
      // is passed unchanged to addIntegrationProcessor.
      if (ctConstructors[j].callsSuper()) {
        ctConstructors[j].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, false);");
      }
    }

    // The transformers field is read as a map whose values are lists; all lists are concatenated
    // into a new list in the map's iteration order.
    ctClass.addMethod(CtNewMethod.make(
        "private List _getTransformers() {"
            + "  List result = new ArrayList();"
            + "  for (Iterator i = transformers.values().iterator(); i.hasNext(); ) {"
            + "    result.addAll((List) i.next());"
            + "  }"
            + "  return result;"
            + "}", ctClass));

    // Each transformer receives the output of the previous one. A null result keeps the current
    // bytes, so with two transformers, if the first returns null and the second returns new bytes,
    // the second's bytes are returned. IllegalClassFormatException is rethrown wrapped in
    // RuntimeException. NullPointerException is caught before the general RuntimeException clause,
    // so it escapes instead of being logged. Any other RuntimeException is logged as a skip and
    // the loop continues with the current bytes. The transformer's toString is guarded because it
    // may itself throw.
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
            + "  Logger log = LoggerFactory.getLogger(\"OpenEJB\");"
            + "  List list = _getTransformers();"
            + "  for (Iterator i = list.iterator(); i.hasNext(); ) {"
            + "    ClassFileTransformer t = (ClassFileTransformer) i.next();"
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
            + "}", ctClass));

    // Only calls named put are matched. Each is replaced by the notify call, which gets that
    // call's second, first and third arguments in that order.
    ctClass.getDeclaredMethod("addTransformer").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("put".equals(m.getMethodName())) {
          m.replace("IntegrationFactory.getInstance().notifyTransformerRegistration($2, $1, $3);");
        }
      }
    });
  }
}
