/*
 * Extends a directory iterator's computeNext so that, before its own entries, it yields files from
 * the agent's classpath sources mapped to the scanned directory. State is kept in four added
 * fields: the sources, the relative paths already returned, the current per-source iterator and
 * the index of the current source. The constructor fills sources, and computeNext resumes from the
 * saved state on each call. Once every source is used up, the original body runs. In that body,
 * isDirectory also reports true for entries whose names were already returned.
 */
package org.zeroturnaround.javarebel.integration.reflectionslib;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ZipDirIterableAbstractIteratorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.reflections.vfs");

    // This field is final, so it must be assigned by the code inserted into the constructor below.
    ctClass.addField(CtField.make("private final RebelSource[] sources;", ctClass));
    ctClass.addField(CtField.make("private final Set foundPaths = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private Iterator subitr = null;", ctClass));
    ctClass.addField(CtField.make("private int sourceNumber = 0;", ctClass));

    // initialize sources field
    CtConstructor constructor = ctClass.getDeclaredConstructors()[0];
    // $1 is the constructor's first argument, and this$0 is that argument's enclosing instance,
    // whose getPath names the directory being iterated. Only the first declared constructor gets
    // this assignment. A null result disables the injected loop in computeNext.
    constructor.insertAfter("sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File($1.this$0.getPath()));");

    // patch computeNext()
    boolean hasFileConstructor = JavassistUtil.hasDeclaredConstructor(cp, "org.reflections.vfs.SystemDir", java.io.File.class.getName());
    CtMethod method = ctClass.getDeclaredMethod("computeNext");
    // Example: with two sources, where the first holds three files of which two are accepted,
    // calls one and two return those files. Call three skips the rejected file, finds the first
    // iterator empty, resets subitr and moves on to source two, all within the same call. When
    // sourceNumber reaches sources.length, every later call falls through to the original code.
    method.insertBefore(
      "if (sources != null) {" +
      "  while (sourceNumber < sources.length) {" +
      "    if (subitr == null) {" +
      "      subitr = new SystemDir(sources[sourceNumber].getDir() " + (hasFileConstructor ? "" : ".toURI().toURL()") + ").getFiles().iterator();" +
      "    }" +
      "    if (subitr.hasNext()) {" +
      "      Vfs$File f = (Vfs$File)subitr.next();" +
      "      if (sources[sourceNumber].acceptPath(f.getRelativePath())) {" +
      "        foundPaths.add(f.getRelativePath());" +
      "        return f;" +
      "      }" +
      "    } else {" +
      "      subitr = null;" +
      "      sourceNumber++;" +
      "    }" +
      "  }" +
      "}");

    ctClass.getDeclaredMethod("computeNext").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("isDirectory")) {
          // $0 is the receiver of isDirectory, and its name is compared against the relative paths
          // recorded in foundPaths.
          m.replace("$_ = $proceed($$) || foundPaths.contains($0.getName());");
        }
      }
    });
  }
}
