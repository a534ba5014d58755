package com.talnolio.javarebel;

/**
 * Builds one hash over a class's structure. The nested visitors it returns write into the same
 * HashBuilder, so their data lands in visit order.
 */
public class HashingClassStructureVisitor
  extends DelegatingClassVisitor{

  private HashBuilder hashCollector = new HashBuilder();

  public HashingClassStructureVisitor(){
    // There is no delegate, so this visitor only hashes.
    super(null);
  }

  public int getHash() {
    return this.hashCollector.computeHash();
  }


  @Override
  public void visit(int i, int i1, String str, String strReader, String signature, String[] str2){
    hashCollector.writeInts(new int[]{i, i1});
    hashCollector.writeStrings(new String[]{str, strReader, signature});
    hashCollector.writeStrings(str2);
    super.visit(i, i1, str, strReader, signature, str2);
  }

  /**
   * These arguments are passed on without being hashed. A change to them alone leaves the hash
   * unchanged.
   */
  @Override
  public void visitSource(String string1, String string2){
    super.visitSource(string1, string2);
  }

  @Override
  public ModuleVisitor visitModule(String str, int x, String str2){
    this.hashCollector.writeInt(x);
    this.hashCollector.writeStrings(new String[]{str, str2});
    return new ConstantRecordingVisitor(super.visitModule(str, x, str2), this.hashCollector);
  }

  @Override
  public void visitOuterClass(String str, String str2, String str3){
    hashCollector.writeStrings(new String[]{str, str2, str3});
    super.visitOuterClass(str, str2, str3);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String str, boolean flag){
    hashCollector.writeString(str);
    hashCollector.writeBoolean(flag);
    return new AnnotationHashWrapper(super.visitAnnotation(str, flag), hashCollector);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int i, TypePath typePath, String str, boolean z) {
    hashCollector.writeInts(new int[]{i});
    // A null type path is written as null rather than skipped, so the number of strings written
    // stays fixed.
    hashCollector.writeStrings(new String[]{typePath == null ? null : typePath.toString(), str});
    hashCollector.writeBoolean(z);
    return new AnnotationHashWrapper(super.visitTypeAnnotation(i, typePath, str, z), hashCollector);

  }

  /**
   * Attributes are not hashed.
   */
  @Override
  public void visitAttribute(Attribute attr) {
    super.visitAttribute(attr);
  }

  @Override
  public void visitInnerClass(String str1, String str2, String str3, int x) {
    hashCollector.writeStrings(new String[] { str1, str2, str3 });
    hashCollector.writeInts(new int[]{x});
    super.visitInnerClass(str1, str2, str3, x);
  }

  @Override
  public FieldVisitor visitField(int i, String str, String str2, String strReader, Object object) {
    hashCollector.writeInts(new int[] { i });
    // A null constant value is likewise written as null, so each field always adds four strings.
    hashCollector.writeStrings(new String[] { str, str2, strReader, object == null ? null : object.toString() });
    return new HashingClassVisitor(super.visitField(i, str, str2, strReader, object), hashCollector);
  }


  @Override
  public MethodVisitor visitMethod(int i, String str, String str2, String strReader, String[] str3){
    hashCollector.writeInts(new int[]{i});
    hashCollector.writeStrings(new String[]{str, str2, strReader});
    hashCollector.writeStrings(str3);
    return new HashingMethodVisitor(super.visitMethod(i, str, str2, strReader, str3), hashCollector);
  }

}
