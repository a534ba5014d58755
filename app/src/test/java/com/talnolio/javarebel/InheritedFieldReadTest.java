package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import org.junit.Test;

/**
 * The system transform (JniBridgeClassVisitor, which library and boot-loader classes get) reads a
 * class's own fields through the getters that it adds. A field that the class inherits, which
 * javac names under the class itself, belongs to its superclass: from a JDK class or a class of
 * the boot-class cache, which carry no getters, it is read directly.
 */
public class InheritedFieldReadTest {

  public static class Counted extends ArrayList<Object> {
    public int changes() {
      add(this);
      return modCount;
    }
  }

  @Test
  public void fieldInheritedFromAClassWithoutGettersIsReadDirectly() throws Exception {
    String name = Counted.class.getName().replace('.', '/');
    byte[] bytes;
    try (InputStream in = Counted.class.getResourceAsStream("/" + name + ".class")) {
      bytes = in.readAllBytes();
    }
    ClassLoader parent = getClass().getClassLoader();
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    new ClassFileReader(bytes).accept(new JniBridgeClassVisitor(writer, new TypeCache(parent, false, false), name), 0);
    final byte[] transformed = writer.toByteArray();

    Class<?> defined = new ClassLoader(parent) {
      Class<?> define() {
        return defineClass(null, transformed, 0, transformed.length);
      }
    }.define();
    assertEquals(1, defined.getMethod("changes").invoke(defined.getConstructor().newInstance()));
  }
}
