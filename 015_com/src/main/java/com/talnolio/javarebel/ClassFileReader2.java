package com.talnolio.javarebel;

public class ClassFileReader2 extends ClassFileReader {

  private final boolean legacyFormat;
  private final int writerFlags;
  private final int majorVersion;

  public ClassFileReader2(byte[] b) {
    this(b, false, true);
  }

  public ClassFileReader2(byte[] b, boolean forcedLegacy, boolean isReloadable) {
    super(b);

    // major version from the class file header
    this.majorVersion = ((b[6] << 8) | (b[7] & 0xff));
    // Writer flag 2 is used only for version 50 or later when the class is reloadable or legacy is
    // forced. All others get 1.
    this.writerFlags = (majorVersion >= 50 && (isReloadable || forcedLegacy)) ? 2 : 1;
    this.legacyFormat = majorVersion < 50 || forcedLegacy;
  }

  public boolean isJava7Plus() {
    return majorVersion >= 51;
  }

  public int getWriterFlags() {
    return writerFlags;
  }

  public boolean isJava6Plus() {
    return majorVersion >= 50;
  }

  public int getVersion() {
    return majorVersion;
  }

  public void accept(ClassVisitor cw) {
    int flags;
    // Legacy format reads with flag 4, and everything else with 8.
    if (legacyFormat) {
      flags = 4;
    } else {
      flags = 8;
    }
    super.accept(cw, flags);
  }
}
