package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import com.talnolio.reload.ReloadModuleGroup;
import java.io.InputStream;
import org.junit.Test;

/**
 * An application class that extends Object is rebased onto SharedStateObject by the updateable
 * transform; its constructor's super call must go to the same class, or the class fails
 * verification. A synchronized method gets its lock in a new local, which must not share a slot
 * with the method's own locals, and its rethrow must still verify.
 */
public class ReloadConstructorSuperTest {

  public static class Plain {
    int count;

    public Plain() {
      count = 1;
    }
  }

  public static class Locked {
    int[] values = { 3, 7 };

    synchronized int highest() {
      int result = 0;
      for (int value : values) {
        if (value > result) {
          result = value;
        }
      }
      return result;
    }
  }

  private Class<?> transformAndDefine(Class<?> type, int readerFlags) throws Exception {
    String name = type.getName().replace('.', '/');
    byte[] bytes;
    try (InputStream in = type.getResourceAsStream("/" + name + ".class")) {
      bytes = in.readAllBytes();
    }
    final ClassLoader parent = getClass().getClassLoader();
    ClassChange info = ClassInfoBuilder.resolveClassInfo(name, bytes, new ReloadModuleGroup(parent));
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    new ClassFileReader(bytes).accept(new ClassReloadVisitor(writer, new TypeCache(parent, false, false), name, name, info), readerFlags);
    final byte[] transformed = writer.toByteArray();

    Class<?> defined = new ClassLoader(parent) {
      Class<?> define() {
        return defineClass(null, transformed, 0, transformed.length);
      }
    }.define();
    // linking verifies every method
    defined.getDeclaredConstructors();
    return defined;
  }

  @Test
  public void constructorCallsTheReplacedSuperclass() throws Exception {
    Class<?> defined = transformAndDefine(Plain.class, 0);
    assertEquals(ClassSetHolder.SHARED_STATE_OBJECT_NAME, defined.getSuperclass().getName().replace('.', '/'));
  }

  @Test
  public void synchronizedMethodKeepsItsLocalsApartFromTheLock() throws Exception {
    // 8 = EXPAND_FRAMES, which the lock adapter needs
    transformAndDefine(Locked.class, 8);
  }
}
