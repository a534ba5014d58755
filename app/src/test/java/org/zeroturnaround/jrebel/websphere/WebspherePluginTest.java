package org.zeroturnaround.jrebel.websphere;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.jrebel.websphere.ejb.ByteCodeMetaDataCBP;
import org.zeroturnaround.jrebel.wink.WinkPluginTest;

public class WebspherePluginTest {

  private static final String BYTE_CODE_META_DATA = "com.ibm.ws.metadata.ejb.ByteCodeMetaData";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void theWebsphereLauncherTurnsThePluginOn() throws Exception {
    // The plugin reads its settings when its class is initialized.
    try {
      ConfigurationFactory.getInstance();
    } catch (Throwable t) {
      Assume.assumeNoException("the SDK configuration implementation is not in the build yet", t);
    }
    File dir = temp.newFolder();
    new ClassPool(true).makeClass("com.ibm.wsspi.bootstrap.WSPreLauncher").writeFile(dir.getPath());
    ClassLoader server = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
    ClassLoader bare = new URLClassLoader(new URL[0], null);

    assertTrue(new WebspherePlugin().checkDependencies(server, WinkPluginTest.resourcesOf(server)));
    assertFalse(new WebspherePlugin().checkDependencies(bare, WinkPluginTest.resourcesOf(bare)));
  }

  @Test
  public void theBeanClassIsReloadedBeforeItsBytecodeIsRead() throws Exception {
    CtClass metaData = new ClassPool(true).makeClass(BYTE_CODE_META_DATA);
    metaData.addConstructor(CtNewConstructor.make("public ByteCodeMetaData(Class c, java.lang.reflect.Method[] m) { super(); }", metaData));
    byte[] original = metaData.toBytecode();

    byte[] patched = new ByteCodeMetaDataCBP().process(getClass().getClassLoader(), BYTE_CODE_META_DATA, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    boolean reloads = false;
    for (MethodNode method : node.methods) {
      if (method.name.equals("<init>")) {
        for (AbstractInsnNode insn : method.instructions) {
          reloads |= insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("checkAndReload");
        }
      }
    }
    assertTrue(reloads);
  }
}
