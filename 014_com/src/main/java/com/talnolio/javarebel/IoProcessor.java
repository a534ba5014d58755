/*
 * Inserts an early return at the start of eight I/O hook methods of the processed class: each
 * begin hook returns null and each end hook returns without running its body when the checked
 * token field is null. The file read hooks test fileReadToken, the file write hooks test
 * fileWriteToken, and the four socket hooks test fileReadToken.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the file and socket I/O hooks return at once when their
 * tokens are not set.
 */
public class IoProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Each lookup throws NotFoundException if its hook is missing, which ends process and leaves
    // the later hooks unpatched.
    ctClass.getDeclaredMethod("fileReadBegin").insertBefore("if (fileReadToken == null)  return null;");
    ctClass.getDeclaredMethod("fileReadEnd").insertBefore("if (fileReadToken == null)  return;");
    ctClass.getDeclaredMethod("fileWriteBegin").insertBefore("if (fileWriteToken == null)  return null;");
    ctClass.getDeclaredMethod("fileWriteEnd").insertBefore("if (fileWriteToken == null)  return;");
    ctClass.getDeclaredMethod("socketReadBegin").insertBefore("if (fileReadToken == null)  return null;");
    ctClass.getDeclaredMethod("socketReadEnd").insertBefore("if (fileReadToken == null)  return;");
    ctClass.getDeclaredMethod("socketWriteBegin").insertBefore("if (fileReadToken == null)  return null;");
    ctClass.getDeclaredMethod("socketWriteEnd").insertBefore("if (fileReadToken == null)  return;");
  }
  
}
