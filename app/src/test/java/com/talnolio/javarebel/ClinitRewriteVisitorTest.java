package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import com.talnolio.reload.ReloadModuleGroup;
import org.junit.Test;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * An interface's static initializer keeps the statements that follow its last store to one of
 * its own static fields.
 */
public class ClinitRewriteVisitorTest {

  @Test
  public void callAfterLastStoreIsKept() throws Exception {
    String name = "clinitrewrite/Holder";
    org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(0);
    cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE, name, null, "java/lang/Object", null);
    cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "X", "I", null, null).visitEnd();
    org.objectweb.asm.MethodVisitor mv = cw.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
    mv.visitCode();
    mv.visitInsn(Opcodes.ICONST_1);
    mv.visitFieldInsn(Opcodes.PUTSTATIC, name, "X", "I");
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "clinitrewrite/Registry", "register", "()V", false);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(1, 0);
    mv.visitEnd();
    cw.visitEnd();
    byte[] bytes = cw.toByteArray();

    ClassLoader parent = getClass().getClassLoader();
    ClassChange info = ClassInfoBuilder.resolveClassInfo(name, bytes, new ReloadModuleGroup(parent));
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    new ClassFileReader(bytes).accept(new ClassReloadVisitor(writer, new TypeCache(parent, false, false), name, name, info), 0);

    ClassNode node = new ClassNode();
    new org.objectweb.asm.ClassReader(writer.toByteArray()).accept(node, 0);
    boolean registered = false;
    for (MethodNode m : node.methods) {
      if ("<clinit>".equals(m.name)) {
        for (AbstractInsnNode insn : m.instructions) {
          registered |= insn instanceof MethodInsnNode && "register".equals(((MethodInsnNode) insn).name);
        }
      }
    }
    assertTrue(registered);
  }
}
