package com.talnolio.javarebel;

/**
 * A ClassVisitor that writes the class it is shown as a class file, returned by toByteArray. The
 * class-file library (org.ow2.asm) builds the bytes; with COMPUTE_MAXS it computes the maximum
 * stack and locals of each method, with COMPUTE_FRAMES also the stack map frames, asking
 * getCommonSuperClass where two types meet.
 */
public class ClassWriter extends ClassVisitor {

  public static final int COMPUTE_MAXS = 1;
  public static final int COMPUTE_FRAMES = 2;

  private final org.objectweb.asm.ClassWriter writer;

  public ClassWriter(int flags) {
    this(null, flags);
  }

  /**
   * Starts from the constant pool of classReader, so that a class read and written back keeps the
   * constant indices of the parts it does not change.
   */
  public ClassWriter(ClassReader classReader, int flags) {
    super(Opcodes.ASM9);
    writer = new Writer(this, classReader == null ? null : classReader.reader(), flags);
    cv = new ClassFileBridge.ClassOut(writer);
  }

  /** The library writer that calls back the owner's getCommonSuperClass. */
  private static final class Writer extends org.objectweb.asm.ClassWriter {
    private final ClassWriter owner;

    Writer(ClassWriter owner, org.objectweb.asm.ClassReader reader, int flags) {
      super(reader, flags);
      this.owner = owner;
    }

    protected String getCommonSuperClass(String type1, String type2) {
      return owner.getCommonSuperClass(type1, type2);
    }

    protected ClassLoader getClassLoader() {
      return owner.getClassLoader();
    }
  }

  public byte[] toByteArray() {
    return writer.toByteArray();
  }

  /** Adds a CONSTANT_Utf8 to the constant pool, if not there yet, and returns its index. */
  public int newUTF8(String value) {
    return writer.newUTF8(value);
  }

  public int newClass(String value) {
    return writer.newClass(value);
  }

  /**
   * Adds a constant (a number, String, TypeDescriptor or Handle) to the constant pool and returns
   * its index.
   */
  public int newConst(Object value) {
    return writer.newConst(ClassFileBridge.out(value));
  }

  /**
   * The internal name of the nearest common superclass of two internal names, for the frames that
   * COMPUTE_FRAMES writes. This one loads both classes through getClassLoader().
   */
  protected String getCommonSuperClass(String type1, String type2) {
    ClassLoader classLoader = getClassLoader();
    Class<?> class1;
    try {
      class1 = Class.forName(type1.replace('/', '.'), false, classLoader);
    } catch (ClassNotFoundException e) {
      throw new TypeNotPresentException(type1, e);
    }
    Class<?> class2;
    try {
      class2 = Class.forName(type2.replace('/', '.'), false, classLoader);
    } catch (ClassNotFoundException e) {
      throw new TypeNotPresentException(type2, e);
    }
    if (class1.isAssignableFrom(class2)) {
      return type1;
    }
    if (class2.isAssignableFrom(class1)) {
      return type2;
    }
    if (class1.isInterface() || class2.isInterface()) {
      return "java/lang/Object";
    }
    do {
      class1 = class1.getSuperclass();
    } while (!class1.isAssignableFrom(class2));
    return class1.getName().replace('.', '/');
  }

  protected ClassLoader getClassLoader() {
    return getClass().getClassLoader();
  }
}
