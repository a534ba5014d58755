package com.talnolio.javarebel;

/**
 * Class reader that is aware of the classfile version of the file being read.
 */
public class VersionedClassReader extends ClassReader {
  private final boolean skipFrames;
  private final int apiVersion;
  private final int majorVersion;
  
  /**
   * Creates a new class reader with default API version settings.
   * @param data byte array of the class file
   */
  public VersionedClassReader(byte[] data) {
    // By default, frames are parsed and the newer API is allowed.
    this(data, false, true);
  }

  /**
   * @param data byte array of the content
   * @param skipFrames should we skip parsing stackframes
   * @param allowNewApi may the newer api version be used for class files of major version 50 or later
   */
  public VersionedClassReader(byte[] data, boolean skipFrames, boolean allowNewApi) {
    super(data);
    // A class file holds its major version big-endian in bytes 6 and 7, after the 4-byte magic and
    // the 2-byte minor version.
    majorVersion = (data[6] << 8 ) |  (data[7] & 0xFF);
    // Major version 50 or later uses api version 2 when allowed.
    apiVersion = (majorVersion >= Opcodes.V1_6 && allowNewApi) ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
    this.skipFrames = skipFrames;
  }
  
  /**
   * @return is the version at least format for Java 7 (major version 51.0)
   */
  public boolean isJava7OrLater() {
    return majorVersion >= Opcodes.V1_7;
  }

  /**
   * @return the api version that should be used when accessing the file 
   */
  public int getApiVersion() {
    return apiVersion;
  }

  /**
   * @return does this class version support stackmaps
   */
  public boolean hasStackMapFrames() {
    return majorVersion >= Opcodes.V1_6 && !skipFrames;
  }

  public void accept(ClassVisitor classVisitor) {
    // Frames are expanded unless skipping was requested.
    int options = skipFrames ? ClassReader.SKIP_FRAMES : ClassReader.EXPAND_FRAMES;
    super.accept(classVisitor, options);
  }

}
