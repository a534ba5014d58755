/*
 * Patches findClass of a nested loader class so that matching lookups first try the delegate's
 * resource for the class file. When the delegate finds it, a ClassData of the owner class is built
 * from the resource bytes with a null second argument; otherwise the original call runs.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GlassfishDelegatingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.net");

    final String clName = ctClass.getName();
    // The owner is everything before the first '$', so a.B$Inner gives a.B and a.B$ClassData; a
    // name without '$' makes substring throw.
    final String ownerClName = clName.substring(0, clName.indexOf('$'));
    final String cdName = ownerClName + "$ClassData";
    CtMethod fcm = ctClass.getDeclaredMethod("findClass");
    fcm.instrument(
      new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // endsWith matches any call whose name is a suffix of findClassData, findClassData
          // itself included.
          if("findClassData".endsWith(m.getMethodName())) {
            // The resource path swaps dots for slashes and adds .class, so com.x.Foo becomes
            // com/x/Foo.class.
            m.replace("{"
                +"  String className = $1.replace('.', '/') + \".class\";"
                +"  URL url = delegate.findResource(className);"
                +"  if (url != null) {"
                +"    $_ = new " + cdName + "(ResourceUtil.asResource(url).getBytes(), null);"
                +"  }"
                +"  if ($_ == null) {"
                +"    $_ = $proceed($$);"
                +"  }"
                +"}"
            );
          }
        }
      }
    );
  }

}
