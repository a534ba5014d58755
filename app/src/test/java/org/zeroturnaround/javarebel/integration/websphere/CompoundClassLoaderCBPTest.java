package org.zeroturnaround.javarebel.integration.websphere;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

public class CompoundClassLoaderCBPTest {

  private static final String LOADER = "com.ibm.ws.classloader.CompoundClassLoader";

  @Test
  public void theLoaderCachesAreSwappedForOnesThatKeepNothing() throws Exception {
    ClassPool pool = new ClassPool(true);
    CtClass loader = pool.makeClass(LOADER, pool.get("java.lang.ClassLoader"));
    loader.addField(CtField.make("java.util.Set badResources;", loader));
    loader.addField(CtField.make("java.util.Map resourceRequestCache;", loader));
    loader.addConstructor(CtNewConstructor.make("public CompoundClassLoader() { super(); }", loader));
    loader.addMethod(CtNewMethod.make("public void dispose() {}", loader));
    loader.addMethod(CtNewMethod.make("byte[] getClassBytes(String n) { return null; }", loader));
    loader.addMethod(CtNewMethod.make("protected Class localFindClass(String n) { getClassBytes(n); return null; }", loader));
    loader.addMethod(CtNewMethod.make("void classLoadedFromFile(java.io.File f) {}", loader));
    loader.addMethod(CtNewMethod.make("public String getClassPath() { return \"\"; }", loader));
    loader.addMethod(CtNewMethod.make("public java.net.URL findResource(String n) { return null; }", loader));
    byte[] original = loader.toBytecode();

    byte[] patched = new CompoundClassLoaderCBP().process(getClass().getClassLoader(), LOADER, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    Set<String> created = new HashSet<String>();
    for (MethodNode method : node.methods) {
      if (method.name.equals("<init>")) {
        for (AbstractInsnNode insn : method.instructions) {
          if (insn instanceof TypeInsnNode) {
            created.add(((TypeInsnNode) insn).desc);
          }
        }
      }
    }
    assertTrue(created.contains("org/zeroturnaround/javarebel/integration/util/NopSet"));
    assertTrue(created.contains("org/zeroturnaround/javarebel/integration/util/NopMap"));
  }
}
