package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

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

  private final Reader reader;

  public ClassReader(byte[] classFile) {
    this(classFile, 0, classFile.length);
  }

  public ClassReader(byte[] classFileBuffer, int classFileOffset, int classFileLength) {
    this.reader = new Reader(this, classFileBuffer, classFileOffset, classFileLength);
    this.bytes = reader.b;
    this.header = reader.header;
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

  /**
   * The library reader; it asks the owner's readLabel for the label of each code offset, and keeps
   * the owner's labels of the method being read so that its visitor gets those labels.
   */
  private static final class Reader extends org.objectweb.asm.ClassReader {
    private final ClassReader owner;
    private org.objectweb.asm.Label[] methodLabels;
    private Label[] ownLabels;
    final Map<org.objectweb.asm.Label, Label> readLabels = new IdentityHashMap<org.objectweb.asm.Label, Label>();

    Reader(ClassReader owner, byte[] classFileBuffer, int classFileOffset, int classFileLength) {
      super(classFileBuffer, classFileOffset, classFileLength);
      this.owner = owner;
    }

    protected org.objectweb.asm.Label readLabel(int bytecodeOffset, org.objectweb.asm.Label[] labels) {
      if (labels != methodLabels) {
        // the labels of the next method
        methodLabels = labels;
        ownLabels = new Label[labels.length];
        readLabels.clear();
      }
      Label own = owner.readLabel(bytecodeOffset, ownLabels);
      int index = bytecodeOffset < ownLabels.length && ownLabels[bytecodeOffset] == own ? bytecodeOffset : -1;
      for (int i = 0; index < 0 && i < ownLabels.length; i++) {
        if (ownLabels[i] == own) {
          index = i;
        }
      }
      org.objectweb.asm.Label label = super.readLabel(index < 0 ? bytecodeOffset : index, labels);
      readLabels.put(label, own);
      return label;
    }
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
    reader.accept(new ClassFileBridge.ClassIn(classVisitor, reader.readLabels), parsingOptions);
  }

  /**
   * The label of the given code offset in labels, the method's labels by offset, made there on
   * first use.
   */
  protected Label readLabel(int offset, Label[] labels) {
    if (labels[offset] == null) {
      labels[offset] = new Label();
    }
    return labels[offset];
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
