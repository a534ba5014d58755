/*
 * Rewrites class bytecode. ClassReader parses the bytes, the TransformerFactory's visitor chain
 * runs over them into a ClassWriter, and the writer's bytes are returned. A MarkerClassVisitor
 * sits before the writer when the integration asks for class byte checks. Failures go to
 * handleFailure, which logs and rethrows.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class RebelClassProcessor implements ClassBytecodeProcessor {
  private final TransformerFactory processor;

  public RebelClassProcessor(TransformerFactory factory) {
    this.processor = factory;
  }

  public byte[] process(ClassLoader loader, String className, byte[] bytes) {
    try {
      ClassReader cr = new ClassReader(bytes);
      int version = readClassVersion(cr);
      int flags = ClassWriter.COMPUTE_MAXS;
      // Frames are dropped on read (SKIP_FRAMES) and recomputed only for version 51 and later,
      // where the verifier requires them.
      if (isJava7OrLater(version)) {
        flags |= ClassWriter.COMPUTE_FRAMES;
      }
      final ClassWriter cw = new ClassWriter(cr, flags);
      ClassVisitor chain = cw;
      if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().checkClassBytes()) {
        chain = new MarkerClassVisitor(chain, false);
      }
      ClassVisitor cv = processor.wrap(chain);
      cr.accept(cv, ClassReader.SKIP_FRAMES);
      return cw.toByteArray();
    } catch (Throwable e) {
      handleFailure(className, e);
      // Reached only if an override of handleFailure returns instead of throwing.
      return bytes;
    }
  }

  /**
   * Logs the failure and rethrows it.
   */
  public void handleFailure(String forClass, Throwable thrown) {
    throw RebelUtils.logAndRethrow(thrown);
  }
  
  public int readClassVersion(ClassReader cr) {
    // minor and major version start at offset 4 of the class file
    return cr.readInt(4);
  }

  public static boolean isJava7OrLater(int version)  {
    // 51 is major version for Java 7
    return isVersionAtLeast(Opcodes.V1_7, version);
  }
  
  private static boolean isVersionAtLeast(int minVersion, int version) {
    // The low 16 bits hold the major version. Example: minor 3, major 45 reads as 0x0003002D,
    // which masks to 45, below 51.
    return (version & 0xFFFF) >= (minVersion & 0xFFFF);
  }
}
