package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class HashingClassStructureVisitorTest {

  static class Sample {
    int answer() {
      return 40;
    }
  }

  @interface Codes {
    int[] value();
  }

  @Codes({1, 2})
  static class Annotated {
  }

  private static byte[] sampleBytes() throws Exception {
    return classBytes("HashingClassStructureVisitorTest$Sample.class");
  }

  private static byte[] classBytes(String name) throws Exception {
    try (InputStream in = Sample.class.getResourceAsStream(name)) {
      ClassWriter writer = new ClassWriter(0);
      new ClassReader(in).accept(writer, 0);
      return writer.toByteArray();
    }
  }

  /** Copies the class, passing each event through the given edit. */
  private static byte[] rewrite(byte[] bytes, final boolean changeBody, final boolean renameSource) {
    ClassWriter writer = new ClassWriter(0);
    new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public void visitSource(String source, String debug) {
        super.visitSource(renameSource ? "Other.java" : source, debug);
      }

      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
          @Override
          public void visitIntInsn(int opcode, int operand) {
            super.visitIntInsn(opcode, changeBody && operand == 40 ? 41 : operand);
          }
        };
      }
    }, 0);
    return writer.toByteArray();
  }

  private static int hash(byte[] bytes) {
    HashingClassStructureVisitor hasher = new HashingClassStructureVisitor();
    new ClassReader(bytes).accept(hasher, 0);
    return hasher.getHash();
  }

  @Test
  public void aChangedMethodBodyChangesTheHash() throws Exception {
    byte[] original = sampleBytes();
    assertEquals(hash(original), hash(rewrite(original, false, false)));
    assertTrue(hash(original) != hash(rewrite(original, true, false)));
  }

  @Test
  public void aPrimitiveArrayAnnotationValueHashesTheSameOnEachRead() throws Exception {
    byte[] bytes = classBytes("HashingClassStructureVisitorTest$Annotated.class");
    assertEquals(hash(bytes), hash(bytes));
  }

  @Test
  public void theSourceFileNameIsNoPartOfTheStructure() throws Exception {
    byte[] original = sampleBytes();
    assertEquals(hash(original), hash(rewrite(original, false, true)));
  }
}
