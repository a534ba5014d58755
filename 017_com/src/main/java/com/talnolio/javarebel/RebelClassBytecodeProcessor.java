/*
 * Rewrites one class file: it reads the bytes, can put a validating visitor in front of the
 * writer, lets the given builder stack its transformations on top, and returns the written bytes.
 * Because the validator sits nearest the writer, it checks the transformer's output, not the
 * input.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class RebelClassBytecodeProcessor implements ClassBytecodeProcessor {

  private final ClassVisitorBuilder transformer;

  public RebelClassBytecodeProcessor(ClassVisitorBuilder transformer) {
    this.transformer = transformer;
  }
  
  public byte[] process(ClassLoader cl, String name, byte[] cbuf) {
    try {
      ClassReader cr = new ClassReader(cbuf);
      int minorVersion = readMinorVersion(cr);
      int copier = 1;
      if (isJava7OrLater(minorVersion)) {
        copier |= 2;
      }
      ClassWriter cw = new ClassWriter(cr, copier);
      ClassVisitor cv = cw;
      // if activated, validate the produced class bytes
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().checkClassBytes()) {
        cv = new MarkerCheckingClassVisitor(cw, false);
      }
      cv = transformer.build(cv);
      cr.accept(cv, 4);
      byte[] ret = cw.toByteArray();
      return ret;
    }
    catch (Throwable t) {
      handleError(name, t);
    }
    // Reached only if an overriding handleError returns instead of throwing. The untouched input
    // bytes are then used.
    return cbuf;
  }

  public void handleError(String name, Throwable t) {
    throw RebelJarUtil.logAndRethrow(t);
  }

  public int readMinorVersion(ClassReader cr) {
    // reads minor and major version together; the major version is in the low 16 bits
    return cr.readInt(4);
  }

  public static boolean isJava7OrLater(int minorVersion) {
    return isVersionAtLeast(51, minorVersion); // 1.7
  }

  private static boolean isVersionAtLeast(int checked, int minorVersion) {
    // Only the low 16 bits are compared. Bytes 00 00 00 34 read as 52, and 52 >= 51 is true; a
    // major version of 50 reads as 50 and gives false.
    if ((minorVersion & 0xFFFF) >= (checked & 0xFFFF)) return true;
    return false;
  }

}
