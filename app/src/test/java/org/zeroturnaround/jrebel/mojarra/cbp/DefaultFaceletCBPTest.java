package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class DefaultFaceletCBPTest {

  private static final String FACELET = "com.sun.faces.facelets.impl.DefaultFacelet";

  @Test
  public void theMojarraFaceletLearnsToRememberItsOriginalPath() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    byte[] original;
    try (InputStream in = loader.getResourceAsStream(FACELET.replace('.', '/') + ".class")) {
      original = in.readAllBytes();
    }
    // On a failure the processor hands back the bytes it was given.
    byte[] patched = new DefaultFaceletCBP().process(loader, FACELET, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(node.interfaces.contains("com/sun/faces/facelets/impl/JrDefaultFacelet"));
    Set<String> methods = new HashSet<String>();
    for (MethodNode method : node.methods) {
      methods.add(method.name + method.desc);
    }
    assertTrue(methods.contains("getOriginalPath()Ljava/lang/String;"));
    assertTrue(methods.contains("setOriginalPath(Ljava/lang/String;)V"));
    assertTrue(methods.contains("include(Ljava/lang/String;Lcom/sun/faces/facelets/impl/DefaultFaceletContext;"
        + "Ljavax/faces/component/UIComponent;Ljava/net/URL;)V"));
  }
}
