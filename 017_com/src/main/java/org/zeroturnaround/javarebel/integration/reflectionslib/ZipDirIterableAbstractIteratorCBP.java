/*
 * Extends the iterator over a reflections ZipDir so it first yields files from the directories
 * that rebel.xml maps to the zip's path, then continues with the zip's own entries. The added
 * fields act as a cursor across calls to computeNext. The first constructor fills sources,
 * computeNext walks them before its original body, and isDirectory checks are widened using the
 * paths returned so far.
 */
package org.zeroturnaround.javarebel.integration.reflectionslib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * org.reflections.vfs.ZipDir#getFiles CBP
 */
public class ZipDirIterableAbstractIteratorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.reflections.vfs");
    // This array is filled once in the constructor and stays null when no sources are mapped, in
    // which case the added loop is skipped.
    CtField ctf = CtField.make("private final RebelSource[] sources;", ctClass);
    ctClass.addField(ctf);
    // Every relative path returned from a source is kept here so the isDirectory edit can
    // recognize it later.
    ctf = CtField.make("private final Set foundPaths = new HashSet();", ctClass);
    ctClass.addField(ctf);
    // subitr iterates the current source's directory, and sourceNumber is the index of that
    // source. Together they let computeNext resume where the previous call stopped.
    ctf = CtField.make("private Iterator subitr = null;", ctClass);
    ctClass.addField(ctf);
    ctf = CtField.make("private int sourceNumber = 0;", ctClass);
    ctClass.addField(ctf);
    CtConstructor mainConstructor = ctClass.getDeclaredConstructors()[0];
    // The zip's file path is taken from the outer instance of the constructor's first argument and
    // used to look up the matching rebel classpath sources.
    mainConstructor.insertAfter("sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File($1.this$0.getPath()));");
    CtMethod computeNext = ctClass.getDeclaredMethod("computeNext");
    // add missing files
    String addRebel =
        "if (sources != null) {" +
        "  while (sourceNumber < sources.length) {" +
        "    if (subitr == null) {" +
        "      subitr = new SystemDir(sources[sourceNumber].getDir()).getFiles().iterator();" +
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
        "}";
    // For example, with two sources the loop returns accepted files from the first directory one
    // per call. When that directory runs out, subitr is cleared and the index advances to the
    // second. Once the index reaches 2, every later call falls through to the original
    // computeNext. Files rejected by acceptPath are skipped within the same call.
    computeNext.insertBefore(addRebel);
    // hack to fix the isDirectory needed for file system source matching
    computeNext.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("isDirectory")) {
          // An entry counts as a directory when the original check says so, or when its name was
          // already returned from a rebel source.
          m.replace("$_ = $proceed($$) || foundPaths.contains($0.getName());");
        }
      }
    });
  }

}
