/*
 * Javassist bytecode processor that rewrites two tag-library scanning methods of the loaded class.
 * Every `new ZipFile(...)` inside them is replaced so that the archive is copied to a temporary
 * file, the ZipFile is opened on that copy, and the result is registered with ClassLoaderRegistry.
 * If copying fails, the original constructor call runs with its original arguments instead.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GeronimoDeploymentLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // getDeclaredMethod throws if the class lacks this method, and the exception propagates out of
    // process.
    ctClass.getDeclaredMethod("scanWarForTagLibs").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // Matches the exact class name, so only direct java.util.zip.ZipFile constructions are
        // rewritten.
        if (ZipFile.class.getName().equals(e.getClassName())) {
          // Open a copy of the archive and register it as a resource
          e.replace("try {" +
          "  java.io.File tmp = java.io.File.createTempFile($1.getName(),null);" +
          "  tmp.deleteOnExit();" +
          "  org.zeroturnaround.javarebel.integration.util.FileUtil.copyFile($1, tmp);" +
          "  $_ = new $r (tmp);" +
          "} catch (Exception e) {" +
          "  $_ = $proceed($$);" +
          "}" +
          "ClassLoaderRegistry.registerResource($_);");
        }
      }
    });
    // The jar scan's replacement refers to a `file` variable visible at the call site; when it is
    // non-null, that ZipFile is reused and its name string is registered, and no archive is
    // opened. Because $1.getName() becomes the temp-file prefix, a name shorter than three
    // characters makes createTempFile throw, which falls back to $proceed. The copies are deleted
    // at JVM exit.
    ctClass.getDeclaredMethod("scanJarForTagLibs").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (ZipFile.class.getName().equals(e.getClassName())) {
          // Reuse an already opened archive or open a copy, and register it as a resource
          e.replace("try {" +
          "  if (file != null) {" +
          "    $_ = file;" +
          "    ClassLoaderRegistry.registerResource(file.getName());" +
          "  } else {" +
          "    java.io.File tmp = java.io.File.createTempFile($1.getName(),null);" +
          "    tmp.deleteOnExit();" +
          "    org.zeroturnaround.javarebel.integration.util.FileUtil.copyFile($1, tmp);" +
          "    $_ = new $r (tmp);" +
          "    ClassLoaderRegistry.registerResource($_);" +
          "  }" +
          "} catch (Exception e) {" +
          "  $_ = $proceed($$);" +
          "}");
        }
      }
    });

  }
}
