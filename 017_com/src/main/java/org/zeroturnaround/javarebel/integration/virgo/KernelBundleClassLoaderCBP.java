/*
 * Turns a class loader class into a ClassBytecodeProcessor that runs its own list of
 * ClassFileTransformers. Its constructors register each new loader with the integration factory,
 * and defineClass is wrapped with monitor bookkeeping. The added process method feeds bytecode
 * through the transformers unless the monitor reports activity for that loader and class.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class KernelBundleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  static Class class$org$zeroturnaround$javarebel$ClassBytecodeProcessor;
  static Class class$org$zeroturnaround$javarebel$integration$util$WeakUtil;
  static Class class$java$lang$String;
  static Class class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor;

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // These imports let the inserted source name Iterator, ClassFileTransformer and
    // IntegrationFactory unqualified.
    pool.importPackage("java.util");
    pool.importPackage("java.lang.instrument");
    pool.importPackage("org.zeroturnaround.javarebel");
    cc.addInterface(pool.get((class$org$zeroturnaround$javarebel$ClassBytecodeProcessor == null ? (class$org$zeroturnaround$javarebel$ClassBytecodeProcessor = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : class$org$zeroturnaround$javarebel$ClassBytecodeProcessor).getName()));

    CtConstructor[] ctor = cc.getDeclaredConstructors();
    for (int i = 0; i < ctor.length; i++) {
      CtConstructor ctConstructor = ctor[i];
      // Only constructors that call super are patched, so a constructor that delegates through
      // this(...) does not register the same instance twice.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + (class$org$zeroturnaround$javarebel$integration$util$WeakUtil == null ? (class$org$zeroturnaround$javarebel$integration$util$WeakUtil = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil")) : class$org$zeroturnaround$javarebel$integration$util$WeakUtil).getName() + ".weakCBP($0), true);");
      }
    }

    // The lookup goes by name only, so the first matching defineClass overload is the one patched.
    CtMethod method = cc.getDeclaredMethod("defineClass");
    // Stores the first argument in a new local at entry, before the editor below rewrites the
    // body, so later inserted code can still read the name that was passed in.
    method.addLocalVariable("__className", pool.get((class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName()));
    method.insertBefore("{__className = $1;}");
    method.instrument(new KernelBundleClassLoaderCBP$1(this));

    // The true flag makes this exit call run as a finally block, so it also fires when defineClass
    // throws.
    method.insertAfter((class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor == null ? (class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor = classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor")) : class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor).getName() + ".exit(this, $1);", true);

    // Slash names become dotted for shouldInstrument and go back to slashes for the transformers:
    // a/b/C is checked as a.b.C and passed on as a/b/C. Each transformer receives the previous
    // one's output, a null result leaves the bytes unchanged, and the redefined-class argument is
    // always null. The target class must provide classFileTransformers, domain and
    // shouldInstrument.
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
        + "  if (" + (class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor == null ? (class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor = classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor")) : class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor).getName() + ".isActive(cl, classname)) {"
        + "    return bytecode;"
        + "  }"
        + "  classname = classname.replace('/', '.');"
        + "  if (shouldInstrument(classname)) {"
        + "    for (Iterator i = this.classFileTransformers.iterator(); i.hasNext(); ) {"
        + "      ClassFileTransformer transformer = (ClassFileTransformer) i.next();"
        + "      byte[] newBytes = transformer.transform(this, classname.replace('.', '/'), null, this.domain, bytecode);"
        + "      if (newBytes != null)"
        + "        bytecode = newBytes;"
        + "    }"
        + "  }"
        + "  return bytecode;"
        + "}", cc));
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
