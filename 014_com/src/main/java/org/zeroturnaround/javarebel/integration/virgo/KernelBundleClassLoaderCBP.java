/*
 * Turns a bundle classloader into a ClassBytecodeProcessor that runs its own ClassFileTransformers
 * over the bytes of the classes it loads. Constructors register each instance as an integration
 * processor, while defineClass marks with MonitorUtil the class it is defining so that the added
 * process method can skip that class.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class KernelBundleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, final CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.lang.instrument");
    pool.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor ctConstructor = constructors[i];
      // Only constructors that call super get the hook, so a constructor that delegates through
      // this(...) does not register the instance a second time.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");
      }
    }

    CtMethod ctMethod = ctClass.getDeclaredMethod("defineClass");
    ctMethod.addLocalVariable("__identity", pool.get(String.class.getName()));
    // The key is the slashed class name plus the loader's identity hash, so the same class in two
    // loaders gives distinct keys; for example "com.foo.Bar" in a loader hashing to 1234 gives
    // "com/foo/Bar1234".
    ctMethod.insertBefore("{__identity = $1.replace('.', '/') + System.identityHashCode($0);" + "}");
    ctMethod.instrument(new ExprEditor() {

      public void edit(MethodCall methodCall) throws CannotCompileException {
        String mname = methodCall.getMethodName();
        if ("defineClass".equals(mname)) {
          methodCall.replace("{" + MonitorUtil.class.getName() + ".enter(__identity);" + "  $_ = $proceed($$);" + "}");
        }
      }

    });
    // Passing true runs this as a finally block, so the key is released even when defining the
    // class throws.
    ctMethod.insertAfter(MonitorUtil.class.getName() + ".exit($1.replace('.', '/') + System.identityHashCode($0));", true);

    // The isActive check uses the name as passed in, before any dot conversion, so it matches the
    // key only for slash-separated names. Each transformer receives the previous one's output, and
    // a null result keeps the prior bytes.
    String body = "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" + "  if (" + MonitorUtil.class.getName() + ".isActive(classname + System.identityHashCode($0)) ) {" + "    return bytecode;" + "  }" + "  classname = classname.replace('/', '.');" + "  if (shouldInstrument(classname)) {" + "    for (Iterator i = this.classFileTransformers.iterator(); i.hasNext(); ) {" + "      ClassFileTransformer transformer = (ClassFileTransformer) i.next();"
        + "      byte[] newBytes = transformer.transform(this, classname.replace('.', '/'), null, this.domain, bytecode);"
        + "      if (newBytes != null)" + "        bytecode = newBytes;"
        + "    }" + "  }" + "  return bytecode;" + "}";
    ctClass.addMethod(CtNewMethod.make(body, ctClass));
  }

}
