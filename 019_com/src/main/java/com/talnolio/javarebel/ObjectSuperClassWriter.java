package com.talnolio.javarebel;

/**
 * Treats java/lang/Object as the common super class of any two types.
 */
public class ObjectSuperClassWriter extends ClassWriter {
  public ObjectSuperClassWriter(VersionAwareClassReader reader) {
    // The writer uses the same flags the reader derived from the class version.
    super(reader, reader.getFlags());
  }

  /**
   * Never loads either type: any two types merge to java/lang/Object.
   */
  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    return "java/lang/Object";
  }
}
