package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import com.talnolio.reload.ReloadModuleGroup;
import java.io.InputStream;
import org.junit.Test;

/**
 * An application class that extends Object is rebased onto SharedStateObject by the updateable
 * transform; its constructor's super call must go to the same class, or the class fails
 * verification.
 */
public class ReloadConstructorSuperTest {

  public static class Plain {
    int count;

    public Plain() {
      count = 1;
    }
  }

  @Test
  public void constructorCallsTheReplacedSuperclass() throws Exception {
    String name = Plain.class.getName().replace('.', '/');
    byte[] bytes;
    try (InputStream in = Plain.class.getResourceAsStream("/" + name + ".class")) {
      bytes = in.readAllBytes();
    }
    final ClassLoader parent = getClass().getClassLoader();
    ClassChange info = ClassInfoBuilder.resolveClassInfo(name, bytes, new ReloadModuleGroup(parent));
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    new ClassFileReader(bytes).accept(new ClassReloadVisitor(writer, new TypeCache(parent, false, false), name, name, info), 0);
    final byte[] transformed = writer.toByteArray();

    Class<?> defined = new ClassLoader(parent) {
      Class<?> define() {
        return defineClass(null, transformed, 0, transformed.length);
      }
    }.define();
    // linking verifies the constructor
    defined.getDeclaredConstructors();
    assertEquals(ClassSetHolder.SHARED_STATE_OBJECT_NAME, defined.getSuperclass().getName().replace('.', '/'));
  }
}
