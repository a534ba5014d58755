/*
 * Builds an int hash of a class's structure while a class reader walks it. The header, module,
 * outer class, annotations, inner classes, fields and methods each write their data into one
 * HashBuilder. Field, method, annotation and module sub-visitors receive that same collector, so
 * their nested data lands in the same hash. Every call is also forwarded to the delegate, which is
 * null here. getHash reads the result and belongs after the walk ends.
 */
package com.talnolio.javarebel;

public class HashingClassStructureVisitor
  extends DelegatingClassVisitor{

  /**
   * Shared by this visitor and every sub-visitor it creates; it holds all the data that getHash
   * turns into a number.
   */
  private HashBuilder hashCollector = new HashBuilder();

  public HashingClassStructureVisitor(){
    super(null);
  }

  public int getHash() {
    return this.hashCollector.computeHash();
  }


  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces){
    hashCollector.writeInts(new int[]{version, access});
    hashCollector.writeStrings(new String[]{name, signature, superName});
    hashCollector.writeStrings(interfaces);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  /**
   * Source file and debug data are forwarded but not written, so they leave the hash unchanged.
   */
  @Override
  public void visitSource(String source, String debug){
    super.visitSource(source, debug);
  }

  @Override
  public ModuleVisitor visitModule(String name, int access, String version){
    this.hashCollector.writeInt(access);
    this.hashCollector.writeStrings(new String[]{name, version});
    return new ConstantRecordingVisitor(super.visitModule(name, access, version), this.hashCollector);
  }

  @Override
  public void visitOuterClass(String owner, String name, String descriptor){
    hashCollector.writeStrings(new String[]{owner, name, descriptor});
    super.visitOuterClass(owner, name, descriptor);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible){
    hashCollector.writeString(descriptor);
    hashCollector.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitAnnotation(descriptor, visible), hashCollector);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    hashCollector.writeInts(new int[]{typeRef});
    // A null type path is written as null, so the array always carries two entries.
    hashCollector.writeStrings(new String[]{typePath == null ? null : typePath.toString(), descriptor});
    hashCollector.writeBoolean(visible);
    return new AnnotationHashWrapper(super.visitTypeAnnotation(typeRef, typePath, descriptor, visible), hashCollector);

  }

  /**
   * Non-standard attributes are forwarded but not written, so they leave the hash unchanged.
   */
  @Override
  public void visitAttribute(Attribute attr) {
    super.visitAttribute(attr);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    hashCollector.writeStrings(new String[] { name, outerName, innerName });
    hashCollector.writeInts(new int[]{access});
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
    hashCollector.writeInts(new int[] { access });
    // The constant value is written as its toString text, or as null when the field has none.
    hashCollector.writeStrings(new String[] { name, descriptor, signature, value == null ? null : value.toString() });
    return new HashingClassVisitor(super.visitField(access, name, descriptor, signature, value), hashCollector);
  }


  @Override
  public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions){
    hashCollector.writeInts(new int[]{access});
    hashCollector.writeStrings(new String[]{name, descriptor, signature});
    hashCollector.writeStrings(exceptions);
    // The returned visitor writes the method's contents into the same collector.
    return new HashingMethodVisitor(super.visitMethod(access, name, descriptor, signature, exceptions), hashCollector);
  }

}
