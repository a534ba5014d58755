/*
 * Class reader that reads the major version from bytes 6 and 7 of the class header and derives two
 * settings from it. Writers get full frame computation for version 50 or later when the class is
 * reloadable or legacy is forced, and max-only computation otherwise. accept skips frames for
 * versions below 50 or forced legacy and expands them otherwise. For example, a reloadable version
 * 52 class gets computed frames and expanded input frames.
 */
package com.talnolio.javarebel;

public class ClassFileReader2 extends ClassFileReader {

  private final boolean legacyFormat;
  private final int writerFlags;
  private final int majorVersion;

  public ClassFileReader2(byte[] b) {
    // Defaults: legacy not forced, class reloadable.
    this(b, false, true);
  }

  public ClassFileReader2(byte[] b, boolean forcedLegacy, boolean isReloadable) {
    super(b);

    // major version from the class file header
    this.majorVersion = ((b[6] << 8) | (b[7] & 0xff));
    this.writerFlags = (majorVersion >= Opcodes.V1_6 && (isReloadable || forcedLegacy)) ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
    this.legacyFormat = majorVersion < Opcodes.V1_6 || forcedLegacy;
  }

  public boolean isJava7Plus() {
    return majorVersion >= Opcodes.V1_7;
  }

  public int getWriterFlags() {
    return writerFlags;
  }

  public boolean isJava6Plus() {
    return majorVersion >= Opcodes.V1_6;
  }

  public int getVersion() {
    return majorVersion;
  }

  public void accept(ClassVisitor cw) {
    int flags;
    if (legacyFormat) {
      flags = ClassReader.SKIP_FRAMES;
    } else {
      flags = ClassReader.EXPAND_FRAMES;
    }
    super.accept(cw, flags);
  }
}
