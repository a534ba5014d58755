/*
 * Walks a class file and builds one text from its version, access, names, fields, methods and,
 * through MethodBodyRecorder, every method body, then hashes that text with MD5 into a
 * CachedClassInfo. Alongside the text it collects the super name, constructor descriptors, outer
 * class info and inner class names that go into the same CachedClassInfo. buildInfo reads all of
 * this and belongs after the reader's accept call returns, as ClassHashingService.hashClass does.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class SignatureBuilderVisitor
  extends DelegatingClassVisitor{

  private final StringBuilder signatureBuilder;
  private final ClassRemapper classCache;
  private String internalName;
  private String superName;
  private final List<String> methodNames = new ArrayList<String>();
  private String outerClassInfo;
  private final List<String> innerClassNames = new ArrayList<String>();

  public SignatureBuilderVisitor(ClassVisitor delegate, ClassRemapper cache){
    super(delegate);
    this.signatureBuilder = new StringBuilder();
    this.classCache = cache;
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc){
    if (name != null){
      outerClassInfo = name + desc;
    } else {
      outerClassInfo = "";
    }

    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public void visitInnerClass(String name, String owner, String name2, int x){
    // Only entries whose second argument is null are kept as inner class names.
    if ((name != null) &&
      (owner == null)){
      this.innerClassNames.add(name);
    }
    super.visitInnerClass(name, owner, name2, x);
  }

  @Override
  public void visit(int ver, int
    access, String name, String signature, String superName, String[] ifaces){
    signatureBuilder.append(ver).append(access)
      .append(NameNormalizer.normalizeName(name)).append(NameNormalizer.normalizeName(superName));
    for (String intrfName : ifaces) {
      signatureBuilder.append(NameNormalizer.normalizeName(intrfName));
    }

    this.internalName = name;
    this.superName = superName;
    // The stored super name is replaced by the first interface when the class extends
    // ClassSetHolder.OBJECT_NAME and lists at least one interface. The signature text above
    // already holds the real super name.
    if ( (this.superName.equals(ClassSetHolder.OBJECT_NAME)) &&
      (ifaces.length > 0)) {
      this.superName = ifaces[0];
    }

    super.visit(ver, access, name, signature, superName, ifaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions){
    signatureBuilder.append(access).append(NameNormalizer.normalizeName(name)).append(NameNormalizer.normalizeName(desc));

    // Only constructors add to methodNames, and they add their descriptor rather than their name.
    if (MethodNameUtil.isConstructor(name)) {
      this.methodNames.add(desc);
    }
    MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);

    // Every body is recorded into signatureBuilder, so a change to any instruction alters the
    // final hash.
    mv = new MethodBodyRecorder(mv, signatureBuilder, classCache);
    return mv;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String sig, Object cst){
    // Skips long fields named serialVersionUID or _jr$$SID, so changing their declaration leaves
    // the hash as it was. A serialVersionUID of any other type is still recorded.
    if ((!desc.equals("J")) || ((!name.equals("serialVersionUID")) && (!name.equals("_jr$$SID"))))
    {
      signatureBuilder.append(access).append(NameNormalizer.normalizeName(name))
        .append(NameNormalizer.normalizeName(desc));
    }
    return super.visitField(access, name, desc, sig, cst);
  }

  private String buildSignature(){
    return NameNormalizer.hashSignature(signatureBuilder);
  }

  public CachedClassInfo buildInfo(){
    return createClassInfo(buildSignature());
  }

  private CachedClassInfo createClassInfo(String hash) {
    CachedClassInfo cci = new CachedClassInfo(hash, superName, internalName);
    cci.setOuterClassInfo(outerClassInfo);
    cci.setMethodNames(methodNames);
    cci.setInnerClassNames(innerClassNames);
    // sourceName is set to the internal name, and the lists are handed over as they are rather
    // than copied.
    cci.setSourceName(internalName);
    return cci;
  }

}
