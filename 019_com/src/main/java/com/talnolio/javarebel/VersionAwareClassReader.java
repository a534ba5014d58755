/*
 * Derives a flag value from the class file's major version in bytes 6 and 7, with 0 for null or
 * short input; ObjectSuperClassWriter passes it to its writer, and accept expands frames when it
 * includes COMPUTE_FRAMES, else skips them.
 */
package com.talnolio.javarebel;

/**
 * Picks writer and reader flags from the class file version.
 */
public class VersionAwareClassReader extends ClassFileReader {

  private final int flags;

  public VersionAwareClassReader(byte[] bytes) {
    super(bytes);

    if (bytes != null && bytes.length >= 8) {
      int version = (bytes[6] << 8) | bytes[7];
      flags = version >= Opcodes.V1_6 ? 3 : 0;
    } else {
      flags = 0;
    }
  }

  public int getFlags() {
    return flags;
  }

  public void accept(ClassVisitor cv) {
    accept(cv, (flags & ClassWriter.COMPUTE_FRAMES) != 0 ? EXPAND_FRAMES : SKIP_FRAMES);
  }
}
