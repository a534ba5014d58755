package com.talnolio.javarebel;

/**
 * Type built from a class file header, for classes the loader would not load.
 */
class ClassFileType extends HierarchyType {
  private ClassLoader loader;
  int access;
  String superName;
  String[] interfaceNames ;
  String name;
  
  public ClassFileType( ClassReader cr, String className, ClassLoader loader) {
    this.loader = loader;
    this.name = className;
    final char[] buf = new char[2048];
    // Per the class file format, cr.header starts the header after the constant pool: access
    // flags, this class, super class, interfaces count at offset 6.
    int u = cr.header;
    this.access = cr.readUnsignedShort(u);
    int b = cr.getItem(cr.readUnsignedShort(u + 4));
    // Index 0 means no superclass, which only java.lang.Object has.
    this.superName = b == 0 ? null : cr.readUTF8(b, buf);
    this.interfaceNames = new String[cr.readUnsignedShort(u + 6)];
    // Interface indexes start at offset 8, two bytes each.
    u += 8;
    for (int i = 0; i < this.interfaceNames.length; i++) {
      this.interfaceNames[i] = cr.readClass(u, buf);
      u += 2;
    }    
  }
  
  String getName() {
    return name;
  }
  
  int getAccess() {
    return access;
  }
  
  /**
   * Get the super type associated with this class.
   * @return super type for class, or null if the class has no super class.
   */
  HierarchyType getSuperType() {
    if (superName == null) return null;
    return  SuperClassWriter.lookupType(superName.replace('/', '.'), loader);
  }
  
  HierarchyType[] getInterfaces() {
    if (interfaceNames == null) {
      return new HierarchyType[0];
    }
    HierarchyType[] interfaces = new HierarchyType[interfaceNames.length];
    for (int i=0; i<interfaces.length; i++) {
      interfaces[i] = SuperClassWriter.lookupType(interfaceNames[i].replace('/', '.'), loader);
    }
    return interfaces;
  }
  
  boolean isInterface() {
    // ACC_INTERFACE
    return (getAccess() & 0x200) > 0;
  }
}
