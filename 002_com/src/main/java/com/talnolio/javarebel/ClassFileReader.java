package com.talnolio.javarebel;

public class ClassFileReader extends ClassReader {

  /**
   * Field initializers run after super(bytes), so the header is already readable here. For
   * example, 50 is the Java 6 class file version.
   */
  private final int majorVersion = readUnsignedShort(6); // after the 4-byte magic and 2-byte minor version
  private final byte[] bytes;

  public ClassFileReader(byte[] bytes) {
    super(bytes);
    this.bytes = bytes;
  }

  public boolean isJava6OrLater() {
    return majorVersion >= Opcodes.V1_6;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  /**
   * Returns the array passed in, not a copy.
   */
  public byte[] getBytes() {
    return bytes;
  }

  /**
   * The superclass name (null for java/lang/Object) followed by the interface names.
   */
  public String[] getSuperAndInterfaceNames() {
    String[] interfaces = getInterfaces();
    String[] result = new String[interfaces.length + 1];
    result[0] = getSuperName();
    System.arraycopy(interfaces, 0, result, 1, interfaces.length);
    return result;
  }

  /**
   * Reads every part of the plugin class, so malformed class bytes fail here, before the class is
   * loaded.
   */
  public static void verifyPlugin(byte[] bytes) {
    new ClassFileReader(bytes).accept(new NoOpClassVisitor(), 0);
  }

  @Override
  protected Label readLabel(int offset, Label[] labels) {
    // Offsets past the end map to the last label, e.g. offset 15 with 10 labels gives index 9.
    return super.readLabel(Math.min(offset, labels.length - 1), labels);
  }

}
