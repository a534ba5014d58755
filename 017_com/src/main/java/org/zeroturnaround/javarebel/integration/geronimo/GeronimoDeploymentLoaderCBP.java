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
    ctClass.getDeclaredMethod("scanWarForTagLibs").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (ZipFile.class.getName().equals(e.getClassName())) {
          // Open a copy of the archive and register it as a resource
          e.replace("try {" +
          "  $_ = new $r (File.createTempFile($1.getName(),null));" +
          "} catch (Exception e) {" +
          "  $_ = $proceed($$);" +
          "}" +
          "ClassLoaderRegistry.registerResource($_);");
        }
      }
    });
    ctClass.getDeclaredMethod("scanJarForTagLibs").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (ZipFile.class.getName().equals(e.getClassName())) {
          // Reuse an already opened archive or open a copy, and register it as a resource
          e.replace("try {" +
          "  if (file != null) {" +
          "    $_ = file;" +
          "    ClassLoaderRegistry.registerResource(file.getName());" +
          "  } else {" +
          "    $_ = new $r (File.createTempFile($1.getName(),null));" +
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
