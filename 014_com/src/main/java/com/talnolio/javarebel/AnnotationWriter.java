/*
 * Serializes annotation values into a ByteVector, storing names and constants in the pool and
 * writing only their indexes. Each visit call appends one element value and increments valueCount.
 * A nested annotation or array gets a new writer on the same output, whose value count sits in a
 * two-byte placeholder that visitEnd patches. Top-level writers are chained through next. put and
 * putAll walk that chain, finish every writer and emit them in reverse chain order behind a size
 * and count header. putFrameEntry writes a prefix taken from a packed int, followed by a frame's
 * bytes.
 */
package com.talnolio.javarebel;

final class AnnotationWriter
  extends AnnotationVisitorBase
{
  private final ClassWriter pool;
  private int valueCount;
  /**
   * True for annotation bodies, where each value is preceded by its name index. False for array
   * elements, which carry no names.
   */
  private final boolean named;
  private final ByteVector output;
  private final ByteVector lengthVector;
  /**
   * Position in lengthVector of the two-byte count. When lengthVector is null, visitEnd writes
   * nothing.
   */
  private final int lengthOffset;
  /**
   * Links the writers of one attribute. previous is only filled in by put and putAll, so they can
   * walk the chain backwards.
   */
  AnnotationWriter next;
  AnnotationWriter previous;
  
  AnnotationWriter(ClassWriter pool, boolean named, ByteVector output, ByteVector lengthVector, int lengthOffset)
  {
    super(327680);
    this.pool = pool;
    this.named = named;
    this.output = output;
    this.lengthVector = lengthVector;
    this.lengthOffset = lengthOffset;
  }
  
  @Override
  public void visit(String name, Object value)
  {
    // A primitive array counts as one value here, because it becomes a single array value that
    // holds its elements.
    this.valueCount += 1;
    if (this.named) {
      this.output.putShort(this.pool.newUTF8(name));
    }
    if ((value instanceof String)) {
      this.output.putByteAndShort(115, this.pool.newUTF8((String)value));
    } else if ((value instanceof Byte)) {
      this.output.putByteAndShort(66, this.pool.newInteger(((Byte)value).byteValue()).index);
    } else if ((value instanceof Boolean)) {
      int v = ((Boolean)value).booleanValue() ? 1 : 0;
      this.output.putByteAndShort(90, this.pool.newInteger(v).index);
    } else if ((value instanceof Character)) {
      this.output.putByteAndShort(67, this.pool.newInteger(((Character)value).charValue()).index);
    } else if ((value instanceof Short)) {
      this.output.putByteAndShort(83, this.pool.newInteger(((Short)value).shortValue()).index);
    } else if ((value instanceof TypeDescriptor)) {
      this.output.putByteAndShort(99, this.pool.newUTF8(((TypeDescriptor)value).getDescriptor()));
    } else if ((value instanceof byte[]))
    { byte[] v = (byte[])value;
      // Writes the array tag with the element count, then one tag-and-index pair per element. For
      // example, {1, 2} produces three tag-and-short groups.
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(66, this.pool.newInteger(v[i]).index);
      }
    }
    else if ((value instanceof boolean[]))
    { boolean[] v = (boolean[])value;
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(90, this.pool.newInteger(v[i] ? 1 : 0).index);
      }
    }
    else if ((value instanceof short[]))
    { short[] v = (short[])value;
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(83, this.pool.newInteger(v[i]).index);
      }
    }
    else if ((value instanceof char[]))
    { char[] v = (char[])value;
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(67, this.pool.newInteger(v[i]).index);
      }
    }
    else if ((value instanceof int[]))
    { int[] v = (int[])value;
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(73, this.pool.newInteger(v[i]).index);
      }
    }
    else if ((value instanceof long[]))
    { long[] v = (long[])value;
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(74, this.pool.newLong(v[i]).index);
      }
    }
    else if ((value instanceof float[]))
    { float[] v = (float[])value;
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(70, this.pool.newFloat(v[i]).index);
      }
    }
    else if ((value instanceof double[]))
    { double[] v = (double[])value;
      this.output.putByteAndShort(91, v.length);
      for (int i = 0; i < v.length; i++) {
        this.output.putByteAndShort(68, this.pool.newDouble(v[i]).index);
      }
    } else {
      Item i = this.pool.newConstItem(value);
      // the item type selects the element value tag
      this.output.putByteAndShort(".s.IFJDCS".charAt(i.type), i.index);
    }
  }
  
  @Override
  public void visitEnum(String name, String desc, String value)
  {
    this.valueCount += 1;
    if (this.named) {
      this.output.putShort(this.pool.newUTF8(name));
    }
    this.output.putByteAndShort(101, this.pool.newUTF8(desc)).putShort(this.pool.newUTF8(value));
  }
  
  @Override
  public AnnotationVisitorBase visitAnnotation(String name, String desc)
  {
    this.valueCount += 1;
    if (this.named) {
      this.output.putShort(this.pool.newUTF8(name));
    }
    this.output.putByteAndShort(64, this.pool.newUTF8(desc)).putShort(0);
    // The placeholder is the last two bytes just written, so the child's offset is output.length -
    // 2. The child's visitEnd must run before the output is copied, or the count stays 0.
    return new AnnotationWriter(this.pool, true, this.output, this.output, this.output.length - 2);
  }
  
  @Override
  public AnnotationVisitorBase visitArray(String name)
  {
    this.valueCount += 1;
    if (this.named) {
      this.output.putShort(this.pool.newUTF8(name));
    }
    // Uses the same placeholder scheme as visitAnnotation, but the child is unnamed because array
    // elements have no names.
    this.output.putByteAndShort(91, 0);
    return new AnnotationWriter(this.pool, false, this.output, this.output, this.output.length - 2);
  }
  
  @Override
  public void visitEnd()
  {
    // patch the placeholder count written when this writer was created
    if (this.lengthVector != null) {
      byte[] data = this.lengthVector.data;
      // The count is stored high byte first, so a count of 300 stores 0x01 and then 0x2C.
      data[this.lengthOffset] = ((byte)(this.valueCount >>> 8));
      data[(this.lengthOffset + 1)] = ((byte)this.valueCount);
    }
  }
  
  /**
   * Sums the output lengths along the next chain, without the six-byte header that put adds.
   */
  int size()
  {
    int size = 0;
    AnnotationWriter aw = this;
    while (aw != null) {
      size += aw.output.length;
      aw = aw.next;
    }
    return size;
  }
  
  void put(ByteVector out)
  {
    int n = 0;
    // Starts at 2 to cover the count short. For example, two writers of 10 and 6 bytes give size
    // 18 and n 2.
    int size = 2;
    AnnotationWriter aw = this;
    AnnotationWriter last = null;
    while (aw != null) {
      n++;
      size += aw.output.length;
      aw.visitEnd();
      aw.previous = last;
      last = aw;
      aw = aw.next;
    }
    out.putInt(size);
    out.putShort(n);
    // Writes from the end of the chain back to this writer, so the first writer on the chain comes
    // out last.
    aw = last;
    while (aw != null) {
      out.putByteArray(aw.output.data, 0, aw.output.length);
      aw = aw.previous;
    }
  }
  
  static void putAll(AnnotationWriter[] panns, int off, ByteVector out)
  {
    // Reserves one byte for the entry count plus two bytes per entry for its annotation count. For
    // example, 3 slots from off 1 give 2 entries and 1 + 4 = 5 bytes before writer sizes are
    // added. A null entry adds no size and gets a count of 0.
    int size = 1 + 2 * (panns.length - off);
    for (int i = off; i < panns.length; i++) {
      size += panns[i] == null ? 0 : panns[i].size();
    }
    out.putInt(size).putByte(panns.length - off);
    for (int i = off; i < panns.length; i++) {
      AnnotationWriter aw = panns[i];
      AnnotationWriter last = null;
      int n = 0;
      while (aw != null) {
        n++;
        aw.visitEnd();
        aw.previous = last;
        last = aw;
        aw = aw.next;
      }
      out.putShort(n);
      for (aw = last; aw != null; aw = aw.previous) {
        out.putByteArray(aw.output.data, 0, aw.output.length);
      }
    }
  }
  
  static void putFrameEntry(int typeInfo, Frame frame, ByteVector out)
  {
    // The top byte of typeInfo decides how many of its bytes are written.
    switch (typeInfo >>> 24)
    {
    case 0: 
    case 1: 
    case 22: 
      out.putShort(typeInfo >>> 16);
      break;
    case 19: 
    case 20: 
    case 21: 
      out.putByte(typeInfo >>> 24);
      break;
    case 71: 
    case 72: 
    case 73: 
    case 74: 
    case 75: 
      out.putInt(typeInfo);
      break;
    default: 
      // Writes the top byte, then bits 8 to 23 as a short. For example, 0x42123400 gives 0x42 and
      // 0x1234.
      out.putByteAndShort(typeInfo >>> 24, (typeInfo & 0xFFFF00) >> 8);
    }
    if (frame == null) {
      out.putByte(0);
    } else {
      // The byte at offset is an entry count and each entry takes two bytes, so a count of 3
      // copies 7 bytes. With no frame, a single 0 is written instead.
      int length = frame.bytes[frame.offset] * 2 + 1;
      out.putByteArray(frame.bytes, frame.offset, length);
    }
  }
}
