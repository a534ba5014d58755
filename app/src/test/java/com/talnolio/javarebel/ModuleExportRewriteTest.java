package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import org.junit.Test;

public class ModuleExportRewriteTest {

  /**
   * The exports of the agent's packages must run before build() makes the descriptor; code placed
   * after the return never runs and the agent's classes in java.base stay unexported.
   */
  @Test
  public void javaBaseExportsAreAddedBeforeTheDescriptorIsBuilt() throws Exception {
    String name = "java/lang/module/ModuleDescriptor$Builder";
    byte[] original = Files.readAllBytes(FileSystems.getFileSystem(URI.create("jrt:/"))
        .getPath("/modules/java.base/" + name + ".class"));
    ClassFileReader reader = new ClassFileReader(original);
    ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(new ModuleClassAdapter(name, writer, null), 0);

    final boolean[] exportBeforeReturn = {false};
    new ClassFileReader(writer.toByteArray()).accept(new ClassVisitor(Opcodes.ASM5) {
      @Override
      public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
        if (!method.equals("build") || !desc.startsWith("()")) return null;
        return new MethodVisitor(Opcodes.ASM5) {
          boolean returned;
          @Override
          public void visitInsn(int opcode) {
            if (opcode == Opcodes.ARETURN) returned = true;
          }
          @Override
          public void visitLdcInsn(Object value) {
            if ("com.talnolio.jrebelbase".equals(value) && !returned) exportBeforeReturn[0] = true;
          }
        };
      }
    }, 0);
    assertTrue(exportBeforeReturn[0]);
  }
}
