/*
 * Makes the processed weaver apply its registered ClassFileTransformers itself, through an added
 * ClassBytecodeProcessor.process method, instead of handing them to java.lang.instrument. Each
 * super-calling constructor registers the instance as a processor for its classLoader field.
 * addTransformer still fills the transformers list but no longer calls
 * Instrumentation.addTransformer, and process walks a copy of that list.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InstrumentationLoadTimeWeaverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      // An existing _getTransformers method marks a class that was patched earlier, so that class
      // is skipped.
      ctClass.getDeclaredMethod("_getTransformers");
      LoggerFactory.getLogger("Spring-Instrument").info("Already patched {}", ctClass.getName());
      return;
    } catch (NotFoundException e) {
      try {
        // The generated code reads classLoader, so classes without that field are left alone.
        ctClass.getDeclaredField("classLoader");
      } catch (NotFoundException e2) {
        LoggerFactory.getLogger("Spring-Instrument").info("Skipped pathcing {}", ctClass.getName());
        return;
      }
      ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
        if (constructors[i].callsSuper()) {
          // The processor passed here is the instance run through ClassLoaderLocalUtil.bind and
          // then WeakUtil.weakCBP.
          constructors[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor("
              + "$0.classLoader, "
              + "WeakUtil.weakCBP(ClassLoaderLocalUtil.bind($0, $0.classLoader)));"

          );
        }
      }
      // Copying inside a lock on the list gives process a snapshot to iterate.
      ctClass.addMethod(CtNewMethod.make(""
          + "public List _getTransformers() {"
          + "  synchronized (this.transformers) {"
          + "    return new ArrayList(this.transformers);"
          + "  }"
          + "}"
      , ctClass));

      // Transformers run in list order, each seeing the previous result, and a null return keeps
      // the current bytes. For example, if A returns new bytes X and B returns null, process
      // returns X. IllegalClassFormatException aborts with a RuntimeException, while any other
      // Throwable is logged and the next transformer gets the last good bytes. The transform call
      // passes the weaver's classLoader, not cl, and null for the class and protection domain.
      ctClass.addMethod(CtNewMethod.make(""
          + "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
          + "  Logger log = LoggerFactory.getLogger(\"Spring-Instrument\");"
          + "  List list = _getTransformers();"
          + "  for (Iterator i = list.iterator(); i.hasNext(); ) {"
          + "    ClassFileTransformer t = (ClassFileTransformer) i.next();"
          + "    try {"
          + "      byte[] newBytes = t.transform(this.classLoader, classname, null, null, bytecode);"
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
          + "    catch (Throwable e) {"
          + "      log.warn(\"Class '\" + classname + \"' skipped with: \" + e, e);"
          + "    }"
          + "  }"
          + "  return bytecode;"
          + "}"
      , ctClass));

      ctClass.getDeclaredMethod("addTransformer").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Only the Instrumentation.addTransformer call is emptied; the rest of addTransformer
          // still runs.
          if (m.getClassName().equals("java.lang.instrument.Instrumentation") &&
              m.getMethodName().equals("addTransformer")) {
            m.replace("{}");
          }
        }
      });
    }
  }

}
