/*
 * Walks one class file to gather hash info for its inner classes and to fill a ClassInfo2 with the
 * class's access, interfaces, inner and outer class entries, fields and methods. Each qualifying
 * inner class entry makes the embedded ClassHashingService read and parse that inner class's
 * bytes. At visitEnd the collected CachedClassInfo objects are appended to the caller's results
 * list. ClassHashingService.collectInnerClasses creates this visitor and derives keepMethods from
 * the class-file version.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.List;

import com.talnolio.reload.MarkerContext;

class InnerClassVisitor2
  extends DelegatingClassVisitor{

  private final ClassHashingService hasher;
  private final ClassInfo2 classInfoBuilder;

  final String className;
  final byte[] classBytes;
  final MarkerContext resource;
  final String oldPrefix;
  final String newPrefix;
  final boolean keepMethods;
  final List results;

  InnerClassVisitor2(ClassVisitor delegate, String className, byte[] classBytes, MarkerContext resource, String oldPrefix, String newPrefix, boolean keepMethods, List results) {
    super(delegate);
    this.className = className;
    this.classBytes = classBytes;
    this.resource = resource;
    this.oldPrefix = oldPrefix;
    this.newPrefix = newPrefix;
    this.keepMethods = keepMethods;
    this.results = results;

    hasher = new ClassHashingService(this.className, this.classBytes, this.resource);
    classInfoBuilder = new ClassInfo2(this.className, this.resource);
  }

  @Override
  public void visit(int ver, int access, String name, String signature, String superName, String[] ifaces) {
    classInfoBuilder.setAccess(access);
    // The super name goes into ClassInfo2 through setSourceFile and the interfaces through
    // setPermittedSubclasses; a null interface array leaves the latter unset.
    classInfoBuilder.setSourceFile(superName);
    if (ifaces != null) {
      classInfoBuilder.setPermittedSubclasses(Arrays.asList(ifaces));
    }
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    // Skips the entry equal to oldPrefix itself. The resource is looked up under the swapped
    // prefix: with oldPrefix "a/Old" and newPrefix "a/New", "a/Old$1" is read as "a/New$1", while
    // names without the prefix are read unchanged.
    if ((ClassUtil.isInnerClassName(name)) && (!name.equals(oldPrefix))) {
      String innerClassName = name;
      if (innerClassName.startsWith(oldPrefix)) {
        innerClassName = StringUtils.replacePrefix(innerClassName, oldPrefix, newPrefix);
      }
      hasher.addHashedClass(name, innerClassName);
    }
    classInfoBuilder.addInnerClass(name, outerName, innerName, access);
  }

  @Override
  public void visitOuterClass(String currentClassName, String outerClassName, String outerMethodName) {
    classInfoBuilder.setOuterClass(currentClassName, outerClassName, outerMethodName);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    classInfoBuilder.getFields().addField(name, desc, access, value);
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Every method is registered in ClassInfo2 before the filter below, so methods whose bodies
    // are skipped still keep their entry.
    ResolvedMethod method = classInfoBuilder.getMethods().addMember(name, desc, access);
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // A method gets a visitor only when keepMethods is set (lambda tracking) or when it carries
    // flag 4096 and has an access$ or lambda$ name (body collection into its ResolvedMethod). Any
    // other method returns null, so its body isn't visited.
    boolean skip = !keepMethods;
    if (keepMethods) {
      mv = new LambdaTrackingVisitor(mv, name, desc, classInfoBuilder);
    }
    if ((AccessFlags.hasFlag(access, 4096))
        && (name.startsWith("access$") ||
            name.startsWith("lambda$")))
    {
      mv = new ClassBytesCollector(mv, method);
      skip = false;
    }

    return skip ? null : mv;
  }

  @Override
  public void visitEnd() {
    // This is the caller's list, so these entries become the return value of collectInnerClasses.
    List innerClasses = hasher.getClassInfos();
    if (!innerClasses.isEmpty()) {
      results.addAll(innerClasses);
    }
  }

}
