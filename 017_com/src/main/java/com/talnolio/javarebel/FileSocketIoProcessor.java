/*
 * Prepends a null-token guard to eight begin and end hooks of the loaded class, so each returns at
 * once when its token field is null: the Begin hooks return null and the End hooks return with no
 * value.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FileSocketIoProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // file
    ctClass.getDeclaredMethod("fileReadBegin").insertBefore("if (fileReadToken == null)  return null;");
    ctClass.getDeclaredMethod("fileReadEnd").insertBefore("if (fileReadToken == null)  return;");
    ctClass.getDeclaredMethod("fileWriteBegin").insertBefore("if (fileWriteToken == null)  return null;");
    ctClass.getDeclaredMethod("fileWriteEnd").insertBefore("if (fileWriteToken == null)  return;");

    // socket
    ctClass.getDeclaredMethod("socketReadBegin").insertBefore("if (fileReadToken == null)  return null;");
    ctClass.getDeclaredMethod("socketReadEnd").insertBefore("if (fileReadToken == null)  return;");
    ctClass.getDeclaredMethod("socketWriteBegin").insertBefore("if (fileReadToken == null)  return null;");
    ctClass.getDeclaredMethod("socketWriteEnd").insertBefore("if (fileReadToken == null)  return;");
  }

}
