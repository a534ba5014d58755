/*
 * Extends the standard class loader processing for loaders that declare addTransformer. Such a
 * loader is made to implement ClassBytecodeProcessor and registers itself as an integration
 * processor at the end of each constructor. Its findClass is wrapped so that every defineClass is
 * preceded by a monitor enter call with the requested name, and a monitor exit call runs when
 * findClass finishes. The process method added last checks the same monitor, then runs the
 * preprocessor and the loader's own transformers over the bytes. Loaders without addTransformer
 * receive only the superclass changes.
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
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;

public class EJBClassLoaderCBP extends StandardClassLoaderCBP {

  static Class classBytecodeProcessorClass;
  static Class weakUtilClass;
  static Class stringClass;
  static Class classLoaderBytecodeProcessorMonitorClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The standard class loader changes apply first, whether or not the transformer hooks below
    // are added.
    super.process(cp, cl, ctClass);
    processInstrumentation(cp, ctClass);
  }

  private void processInstrumentation(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod addTransformer;
    try {
      addTransformer = ctClass.getDeclaredMethod("addTransformer");
    } catch (NotFoundException e) {
      // A loader without addTransformer gets none of the changes below, not even the interface.
      return;
    }

    // The loader itself becomes the processor, and the process method added at the end supplies
    // the interface's body.
    ctClass.addInterface(cp.get(((classBytecodeProcessorClass != null) ? classBytecodeProcessorClass : (classBytecodeProcessorClass = EJBClassLoaderCBP.classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor"))).getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // insertAfter runs once the constructor body completes, registering the new instance as a
      // processor wrapped through WeakUtil.weakCBP.
      constructors[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor($0, " + ((weakUtilClass != null) ? weakUtilClass : (weakUtilClass = EJBClassLoaderCBP.classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil"))).getName() + ".weakCBP($0), true);");
    }

    // Unlike addTransformer, a missing findClass is not caught here, and its NotFoundException
    // propagates out of process.
    CtMethod findClass = ctClass.getDeclaredMethod("findClass");
    // remember the requested class name for the defineClass hook below
    findClass.addLocalVariable("__className", cp.get(((stringClass != null) ? stringClass : (stringClass = EJBClassLoaderCBP.classForName("java.lang.String"))).getName()));
    // On entry, the requested name is stored before the method body runs.
    findClass.insertBefore("{__className = $1;" + "}");
    findClass.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        if ("defineClass".equals(methodCall.getMethodName())) {
          // Each defineClass inside findClass first calls the monitor's enter with this loader and
          // the name saved on entry, then runs the original call with its original arguments.
          methodCall.replace("{" + ((classLoaderBytecodeProcessorMonitorClass != null) ? classLoaderBytecodeProcessorMonitorClass : (classLoaderBytecodeProcessorMonitorClass = EJBClassLoaderCBP.classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor"))).getName() + ".enter(this, __className);" + "  $_ = $proceed($$);" + "}");
        }
      }
    });
    // The true flag makes this a finally block, so exit runs with the same loader and name even
    // when findClass throws.
    findClass.insertAfter(((classLoaderBytecodeProcessorMonitorClass != null) ? classLoaderBytecodeProcessorMonitorClass : (classLoaderBytecodeProcessorMonitorClass = EJBClassLoaderCBP.classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor"))).getName() + ".exit(this, $1);", true);

    // The transformer type is read from addTransformer's first parameter, so the cast in the
    // generated loop matches whatever type the loader accepts.
    final String clType = addTransformer.getParameterTypes()[0].getName();
    // These imports let the generated source name PreprocessorUtil, ArrayList, Iterator and
    // IllegalClassFormatException unqualified.
    cp.importPackage("com.sun.appserv.server.util");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");

    // When the monitor reports the loader and name as active, the bytes come back untouched.
    // Otherwise the optional preprocessor runs, then each transformer in turn over a cloned list,
    // so additions made during the loop are not seen. A transformer that returns null keeps the
    // previous bytes: with A then B and A returning null, B receives the preprocessed input. Each
    // call passes this loader plus nulls for the class being redefined and the protection domain,
    // and an IllegalClassFormatException becomes a ClassNotFoundException.
    ctClass.addMethod(CtNewMethod.make(
    "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
    + "   if (" + ((classLoaderBytecodeProcessorMonitorClass != null) ? classLoaderBytecodeProcessorMonitorClass : (classLoaderBytecodeProcessorMonitorClass = EJBClassLoaderCBP.classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor"))).getName() + ".isActive(cl, classname)) {"
    + "    return bytecode;"
    + "  }"
    + "  if (PreprocessorUtil.isPreprocessorEnabled()) { "
    + "    bytecode = PreprocessorUtil.processClass(classname, bytecode); "
    + "  } "
    + "  try { "
    + "    ArrayList xformers = (ArrayList) transformers.clone(); "
    + "    for (Iterator i = xformers.iterator(); i.hasNext(); ) { "
    + "      " + clType + " transformer = (" + clType + ") i.next(); "
    + "      byte[] transformedBytes = transformer.transform(this, classname, null, null, bytecode); "
    + "      if (transformedBytes != null) { "
    + "        bytecode = transformedBytes; "
    + "      } "
    + "    } "
    + "  } catch (IllegalClassFormatException icfEx) { "
    + "    throw new ClassNotFoundException(icfEx.toString(), icfEx); "
    + "  } "
    + "  return bytecode; "
    + "}", ctClass));
  }

  /**
   * Wraps the checked exception in NoClassDefFoundError with the original as its cause, so the
   * cached-class expressions can be used inside edit, which declares only CannotCompileException.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
