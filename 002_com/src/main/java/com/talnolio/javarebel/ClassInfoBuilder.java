package com.talnolio.javarebel;

import java.util.Arrays;

import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;

/**
 * Reads a class file into its class info (version, super type, interfaces, inner and outer classes,
 * fields, methods and lambdas) and stores that info in the module group under the given name.
 */
public class ClassInfoBuilder extends DelegatingClassVisitor {

  private final ClassInfo2 classInfo;
  private boolean java8Plus;

  private ClassInfoBuilder(ClassInfo2 classInfo) {
    super(null);
    this.classInfo = classInfo;
  }

  /**
   * The class info is owned by the version of the group that holds the class, or by its first
   * version when none does.
   */
  public static ClassChange resolveClassInfo(String className, byte[] bytes, ReloadModuleGroup group) {
    MarkerContext owner = group.getVersionForName(className.replace('/', '.'));
    if (owner == null) {
      owner = group.getFirstVersion();
    }
    ClassInfo2 info = new ClassInfo2(className, owner);
    new ClassFileReader(bytes).accept(new ClassInfoBuilder(info), ClassReader.SKIP_FRAMES);
    ClassInfoImpl result = info.newBuilder();
    group.addClassInfo(className, result);
    return result;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // 52 is the Java 8 class format; only such classes can hold lambdas.
    java8Plus = (version & 0xFFFF) >= Opcodes.V1_8;
    classInfo.setVersion(version);
    classInfo.setAccess(access);
    classInfo.setSourceFile(superName);
    if (interfaces != null) {
      classInfo.setPermittedSubclasses(Arrays.asList(interfaces));
    }
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    classInfo.setOuterClass(owner, name, desc);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    classInfo.addInnerClass(name, outerName, innerName, access);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    classInfo.getFields().addField(name, desc, access, value);
    return null;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ResolvedMethod method = classInfo.getMethods().addMember(name, desc, access);
    MethodVisitor mv = null;
    if (java8Plus) {
      mv = new LambdaTrackingVisitor(mv, name, desc, classInfo);
    }
    if (AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC) && (name.startsWith("access$") || name.startsWith("lambda$"))) {
      mv = new ClassBytesCollector(mv, method);
    }
    return mv;
  }
}
