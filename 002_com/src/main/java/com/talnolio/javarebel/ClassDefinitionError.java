/*
 * Carries a class name, its loader and a slice of class bytes as a NoClassDefFoundError whose
 * message is the class name, and records no stack trace.
 */
package com.talnolio.javarebel;

public class ClassDefinitionError extends NoClassDefFoundError {

  private static final long serialVersionUID = 1L;

  private final String className;
  private final ClassLoader loader;
  private final byte[] bytes;
  private final int offset;
  private final int length;

  public ClassDefinitionError(String className, ClassLoader loader, byte[] bytes, int offset, int length) {
    super(className);
    this.className = className;
    this.loader = loader;
    this.bytes = bytes;
    this.offset = offset;
    this.length = length;
  }

  public String getClassName() {
    return className;
  }

  public ClassLoader getLoader() {
    return loader;
  }

  /**
   * For example, offset 4 and length 10 on a 20-byte array give a new 10-byte array, while offset
   * 0 and length 20 return the stored array itself.
   */
  public byte[] getBytes() {
    // A copy of the range is made unless the offset is zero and the length is the whole
    // array.
    if (offset != 0 || length != bytes.length) {
      byte[] copy = new byte[length];
      System.arraycopy(bytes, offset, copy, 0, length);
      return copy;
    }
    return bytes;
  }

  @Override
  public Throwable fillInStackTrace() {
    return this;
  }
}
