package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a class file and hands its parts to a ClassVisitor in the order the visitor expects. The
 * parsing is done by the class-file library (org.ow2.asm); the accessors give the raw structure to
 * callers that patch the bytes themselves.
 */
public class ClassReader {

  public static final int SKIP_CODE = 1;
  public static final int SKIP_DEBUG = 2;
  public static final int SKIP_FRAMES = 4;
  public static final int EXPAND_FRAMES = 8;

  /** The class file; not copied, so callers must not change it. */
  public final byte[] bytes;

  /** Offset of the access_flags item, just after the constant pool. */
  public final int header;

  private final org.objectweb.asm.ClassReader reader;

  public ClassReader(byte[] classFile) {
    this(classFile, 0, classFile.length);
  }

  public ClassReader(byte[] classFileBuffer, int classFileOffset, int classFileLength) {
    this(new org.objectweb.asm.ClassReader(classFileBuffer, classFileOffset, classFileLength));
  }

  public ClassReader(InputStream inputStream) throws IOException {
    this(readStream(inputStream));
  }

  /**
   * Reads the class of the given name (dotted or internal form) from the system class loader's
   * resources.
   */
  public ClassReader(String className) throws IOException {
    this(readStream(ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class")));
  }

  private ClassReader(org.objectweb.asm.ClassReader reader) {
    this.reader = reader;
    this.bytes = reader.b;
    this.header = reader.header;
  }

  private static byte[] readStream(InputStream inputStream) throws IOException {
    if (inputStream == null) {
      throw new IOException("Class not found");
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(inputStream.available(), 4096));
      byte[] buffer = new byte[4096];
      int n;
      while ((n = inputStream.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      inputStream.close();
    }
  }

  org.objectweb.asm.ClassReader reader() {
    return reader;
  }

  public int getAccess() {
    return reader.getAccess();
  }

  public String getClassName() {
    return reader.getClassName();
  }

  public String getSuperName() {
    return reader.getSuperName();
  }

  public String[] getInterfaces() {
    return reader.getInterfaces();
  }

  /**
   * @param parsingOptions SKIP_CODE, SKIP_DEBUG, SKIP_FRAMES and EXPAND_FRAMES, or-ed together
   */
  public void accept(ClassVisitor classVisitor, int parsingOptions) {
    reader.accept(new ClassFileBridge.ClassIn(classVisitor), parsingOptions);
  }

  public int getItemCount() {
    return reader.getItemCount();
  }

  /** Offset of constant pool entry constantPoolEntryIndex, just after its tag byte. */
  public int getItem(int constantPoolEntryIndex) {
    return reader.getItem(constantPoolEntryIndex);
  }

  public int getMaxStringLength() {
    return reader.getMaxStringLength();
  }

  public int readByte(int offset) {
    return reader.readByte(offset);
  }

  public int readUnsignedShort(int offset) {
    return reader.readUnsignedShort(offset);
  }

  public short readShort(int offset) {
    return reader.readShort(offset);
  }

  public int readInt(int offset) {
    return reader.readInt(offset);
  }

  public long readLong(int offset) {
    return reader.readLong(offset);
  }

  /** The CONSTANT_Utf8 whose index is at offset; charBuffer holds getMaxStringLength() chars. */
  public String readUTF8(int offset, char[] charBuffer) {
    return reader.readUTF8(offset, charBuffer);
  }

  /** The internal name of the CONSTANT_Class whose index is at offset. */
  public String readClass(int offset, char[] charBuffer) {
    return reader.readClass(offset, charBuffer);
  }

  public Object readConst(int constantPoolEntryIndex, char[] charBuffer) {
    return ClassFileBridge.in(reader.readConst(constantPoolEntryIndex, charBuffer));
  }
}
