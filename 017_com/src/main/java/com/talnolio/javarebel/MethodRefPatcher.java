package com.talnolio.javarebel;

public class MethodRefPatcher extends ClassReader {
  private final static RebelLogger log = RebelLogger.getInstance("Core");

  public MethodRefPatcher(byte[] data) {
    super(data);
  }

  /**
   * Skips the interface and field tables to reach the methods, then sets a reload order on each.
   * Errors are logged, not thrown.
   */
  public void patchAllMethods(ClassDescriptorBuilder builder) {
    try {
      char[] c = new char[getMaxStringLength()];
      // Skips access_flags, this_class and super_class (u2 each) to reach interfaces_count.
      int access = header + 6;
      int n = readUnsignedShort(access);
      int v = access + 2 + 2 * n;
      n = readUnsignedShort(v);
      v += 2;
      for (; n > 0; --n) {
        // (u2 field_info)
        // u2 access_flags;
        // u2 name_index;
        // u2 descriptor_index;
        // u2 attributes_count;
        // attribute_info attributes[attributes_count];
        v += 6;
        int j = readUnsignedShort(v);
        v += 2;
        for (; j > 0; --j) {
          // Each attribute has a 6-byte header (u2 name + u4 length) followed by its data.
          v += 6 + readInt(v + 4);
        }
      }
      v += 2;
      n = readUnsignedShort(v - 2);
      for (; n > 0; --n) {
        v = patchMethod(builder, c, v);
      }
    } catch (Exception e) {
      log.error(null, e);
    }

  }

  /**
   * Returns the offset of the next method_info.
   */
  private int patchMethod(ClassDescriptorBuilder builder, char[] c, int v) {
    int j;
    String desc;
    String name = readUTF8(v + 2, c);
    desc = readUTF8(v + 4, c);
    // (u2 method_info)
    // u2 access_flags;
    // u2 name_index;
    // u2 descriptor_index;
    // u2 attributes_count;
    // attribute_info attributes[attributes_count];
    // attribute_info:
    // u2 attribute_name_index;
    // u4 attribute_length;
    // u1 info[attribute_length];
    v += 6;
    int mstart = v;
    j = readUnsignedShort(v);
    for (; j > 0; --j) {
      v += 6 + readInt(v + 4);
    }
    v += 2;

    // now change method offset values in the method info structure
    MethodInfo method = null;
    if (RebelNames.isConstructor(name)) {
      method = builder.getVirtualMethod(name, desc);
    } else {
      method = builder.getMethod(name, desc);
    }
    // A method that cannot be matched is skipped without a reload order.
    if (method == null) { //should not be possible
      log.warn("This should not be possible, method does not exists: " + name + " " + desc);
      return v;
    }
    // This is the method_info length. With one 10-byte attribute: 2 + 16 = 18, plus 6 header bytes
    // = 24.
    method.setReloadOrder(v - mstart + 6);

    return v;
  }

}
