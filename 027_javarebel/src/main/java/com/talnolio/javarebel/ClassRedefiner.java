/*
 * Rewrites the bytecode of a reloaded class into an abstract class named by the ClassInfo's
 * internal name, while recording what changed in the ClassInfo that RebelRuntime keeps for the
 * class. visitHeader compares the superclass and interfaces with the recorded ones, marks the
 * class reloaded and emits a public abstract header without interfaces. Fields are recorded as new
 * when unknown and passed on. Non-abstract methods are re-emitted as public static methods and
 * registered through addMethod. Instance methods, and constructors when enabled, take the owner as
 * an extra first parameter, and the static initializer is replaced.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ClassRedefiner extends ClassAdapter implements Opcodes {

  private final String className;
  private final RebelRuntime loader;
  private final ClassInfo classInfo;
  private final String internalName;

  public ClassRedefiner(ClassVisitor cv, String className, RebelRuntime loader) {
    super(cv);
    this.className = className;
    try {
      // Make sure the original class has been loaded by the runtime's class loader
      loader.getClassLoader().loadClass(className.replace('/', '.'));
    } catch (ClassNotFoundException e) {
      // A class the runtime's loader cannot find stops construction with an unchecked exception
      // wrapping the ClassNotFoundException.
      throw new RuntimeException(e);
    }
    this.loader = loader;
    this.classInfo = loader.getClassInfo(className);
    // Used both as the name of the emitted class and as the owner for every method registered with
    // addMethod.
    this.internalName = classInfo.getInternalName();
  }

  public void visitHeader(int version, int access, String name, String signature, String superName, String[] interfaces) {
    ClassInfo classInfo = loader.getClassInfo(className);
    
    //  If required, initialize specific class vars
    if (classInfo.getSuperName() == null) classInfo.setSuperName(superName);
    // On the first visit the recorded values are filled from this header, so the checks below then
    // match by construction.
    if (classInfo.getInterfaces() == null) classInfo.setInterfaces(interfaces);
    
    //  Check superclass
    if (!superName.equals(classInfo.getSuperName())) {
      String msg = "JavaRebel: Class '" + className.replace('/', '.') + "' has new superclass '" + superName.replace('/', '.') + "' and could not be reloaded!";
      if (loader.isStrict()) {
        throw new ReloadException(msg);
      } else {
        RebelLogger.logAndPrint(msg);
      }
    }
    
    //  Check interfaces. Note even if interface number is same, then they might be different
    if (interfaces.length != classInfo.getInterfaces().length) {
      String msg = "JavaRebel: Class '" + className.replace('/', '.') + "' implements new interfaces and could not be reloaded!";
      if (loader.isStrict()) {
        throw new ReloadException(msg);
      } else {
        RebelLogger.logAndPrint(msg);
      }
    } else {
      // Compared as sets, so order and duplicates do not count; for example {A, B} and {B, A} are
      // equal.
      Set forImpl = new HashSet(Arrays.asList(interfaces));
      Set oldImpl = new HashSet(Arrays.asList(classInfo.getInterfaces()));
      if (!forImpl.equals(oldImpl)) {
        String msg = "JavaRebel: Class '" + className.replace('/', '.') + "' implements new interfaces and could not be reloaded!";
        if (loader.isStrict()) {
          throw new ReloadException(msg);
        } else {
          RebelLogger.logAndPrint(msg);
        }
      }
    }

    // Marked even when a non-strict mismatch was only logged above.
    classInfo.markReloaded();
    // 1025 = public abstract
    super.visitHeader(version, 1025, internalName, signature, superName, null);
  }

  /**
   * Attributes are dropped from the rewritten class.
   */
  public void visitAttribute(String type, String name, String value) {
    // ignored
  }

  /**
   * Outer class information is dropped as well.
   */
  public void visitOuterClass(String owner, String name, String desc, int start) {
    // ignored
  }

  /**
   * Field keys are descriptor plus name, e.g. "I" and "count" give "Icount". Unknown instance
   * fields join the new instance fields, and unknown static fields join the new static fields with
   * a warning that they stay uninitialized; every field is still forwarded.
   */
  public ChainableLoader visitField(
          final int access,
          final String name,
          final String desc,
          final String signature,
          final Object value) {

    // 8 = static
    if ((access & 8) == 0) {
      if (!classInfo.getInstanceFields().contains(desc + name)) classInfo.getNewInstanceFields().add(desc + name);
    } else {
      if (classInfo.getStaticFields().contains(desc + name)) { return super.visitField(access, name, desc, signature, value); }

      classInfo.getNewStaticFields().add(desc + name);
      String err = "JavaRebel: Class '" + className.replace('/', '.') + " has a new static field '" + name + "' of type '" + TypeUtil.getType(desc).getClassName() + "' and it will not be initialized!";
      RebelLogger.logAndPrint(err);
    }

    return super.visitField(access, name, desc, signature, value);
  }

  public MethodVisitor visitMethod(int access, final String name, String desc, final String signature, final String[] exceptions) {
    // 0x400 = abstract
    if ((access & 0x400) != 0) {
      // Abstract methods keep their original access, name and descriptor.
      return super.visitMethod(access, name, desc, signature, exceptions);
    }

    //  Re-route to special wrapper adapter
    MethodVisitor dupe = null;
    // With constructor reload enabled, a constructor of com/x/Foo with descriptor "(I)V" becomes
    // public static "__init__" with "(Lcom/x/Foo;I)V", while addMethod keeps "(I)V" as the
    // original descriptor.
    if (name.equals("<init>")) {
      if (loader.isConstructorReloadEnabled()) {
        String oDesc = desc;
        TypeUtil[] args = TypeUtil.getArgumentTypes(desc);
        TypeUtil[] nArgs = new TypeUtil[args.length + 1];
        System.arraycopy(args, 0, nArgs, 1, args.length);
        nArgs[0] = TypeUtil.getObjectType(className);
        desc = TypeUtil.getMethodDescriptor(TypeUtil.getReturnType(desc), nArgs);
        classInfo.addMethod(access, internalName, "__init__", desc, oDesc);

        // 9 = public static
        access = 9;
        dupe = cv.visitMethod(access, "__init__", desc, signature, exceptions);
        MethodRewritingAdapter adapter =
                new MethodRewritingAdapter(dupe, className, loader, access, "__init__", desc);
        return new ConstructorMethodAdapter(adapter,
                dupe, loader, access, className, "__init__", desc);
      } else {
        // Returning null means the constructor's code is not visited and nothing is emitted for
        // it.
        return null;
      }
    }
    if (name.equals("<clinit>")) {
      //  Replace the static initializer with one that only touches the original class
      MethodVisitor cmn = super.visitMethod(8, "<clinit>", "()V", null, null);

      cmn.visitCode();
      AgentUtil.pushClass(cmn, className.replace('/', '.'));

      // get list of methods declared in this class (182 = invokevirtual)
      cmn.visitMethodInsn(182, "java/lang/Class", "getDeclaredMethods", "()[Ljava/lang/reflect/Method;");

      // and pop it from stack so it wouldn't be left behind and mess up with stack (87 = pop)
      cmn.visitInsn(87);

      // 177 = return
      cmn.visitInsn(177);
      cmn.visitMaxs(2, 0);
      cmn.visitEnd();
      return null;
    } else if ((access & 8) == 0) {
      // instance methods get the owner as an extra first argument
      String oDesc = desc;
      TypeUtil[] args = TypeUtil.getArgumentTypes(desc);
      TypeUtil[] nArgs = new TypeUtil[args.length + 1];
      System.arraycopy(args, 0, nArgs, 1, args.length);
      nArgs[0] = TypeUtil.getObjectType(className);
      desc = TypeUtil.getMethodDescriptor(TypeUtil.getReturnType(desc), nArgs);
      classInfo.addMethod(access, internalName, name, desc, oDesc);

      // 9 is public static, the same access that constructors get above.
      dupe = cv.visitMethod(9, name, desc, signature, exceptions);
      return new MethodRewritingAdapter(dupe, className, loader, access, name, desc);
    } else {
      // Static methods keep their descriptor, so the new and original descriptors passed to
      // addMethod are the same.
      classInfo.addMethod(access, internalName, name, desc, desc);
      dupe = cv.visitMethod(9, name, desc, signature, exceptions);
      return new MethodRewritingAdapter(dupe, className, loader, access, name, desc);
    }
  }
}
