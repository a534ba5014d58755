package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import org.junit.Test;

public class BootClassRebaseTest {

  private static byte[] jdkClass(String name) throws Exception {
    return Files.readAllBytes(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base/" + name + ".class"));
  }

  /** The second start knows the bootstrap by a Thread that extends VersionedBase. */
  @Test
  public void cachedThreadExtendsVersionedBaseAndConstructsThroughIt() throws Exception {
    byte[] rebased = BootClassWriter.rebase("java/lang/Thread", jdkClass("java/lang/Thread"));
    assertEquals(ClassSetHolder.VERSIONED_BASE_NAME, new ClassFileReader(rebased).getSuperName());
    final boolean[] objectInit = {false};
    new ClassFileReader(rebased).accept(new ClassVisitor(Opcodes.ASM5) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM5) {
          @Override
          public void visitMethodInsn(int opcode, String owner, String method, String methodDesc, boolean isInterface) {
            if (opcode == Opcodes.INVOKESPECIAL && owner.equals(ClassSetHolder.OBJECT_NAME) && method.equals("<init>")) {
              objectInit[0] = true;
            }
          }
        };
      }
    }, 0);
    assertFalse(objectInit[0]);
  }

  @Test
  public void interfacesAndSubclassesOfOtherClassesStayAsTheyAre() throws Exception {
    byte[] runnable = jdkClass("java/lang/Runnable");
    assertArrayEquals(runnable, BootClassWriter.rebase("java/lang/Runnable", runnable));
    byte[] hashMap = jdkClass("java/util/HashMap");
    assertArrayEquals(hashMap, BootClassWriter.rebase("java/util/HashMap", hashMap));
  }
}
