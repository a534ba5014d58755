/*
 * Turns the bytecode of a reloaded class into a public abstract class whose name is the registry's
 * proxy class path and whose superclass is the one the class declares. The constructor first loads
 * the class through the resolver's class loader, so an unloadable class fails before any visiting.
 * visit compares the superclass and interfaces with the ones first recorded in the shared
 * ProxyRegistry and clears its methods. The visitMethod and visitField callbacks then register
 * members in that registry: instance methods and constructors become public static methods taking
 * the instance first, and the static initializer is replaced.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;

public class ClassRedefinitionVisitor extends ForwardingClassVisitor implements Opcodes {

  private final String className;
  private final ClassInfoSource classResolver;
  private final String superName;
  private final ProxyRegistry classInfo;

  public ClassRedefinitionVisitor(ClassVisitor classVisitor, String className, ClassInfoSource classResolver) {
    super(classVisitor);
    this.className = className;
    try {
      // A missing class is wrapped in RebelWrapperException, so the registry is never consulted
      // for a class the loader cannot see.
      classResolver.getClassLoader().loadClass(className.replace('/', '.'));
    } catch (ClassNotFoundException ex) {
      throw new RebelWrapperException(ex);
    }
    this.classResolver = classResolver;
    this.classInfo = classResolver.getClassInfo(className);
    this.superName = classInfo.getProxyClassPath();
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    ProxyRegistry registry = this.classResolver.getClassInfo(this.className);
    // The first visit records the superclass and interfaces; later visits of the same class
    // compare against those values.
    if(registry.getSuperName() == null) {
      registry.setSuperName(superName);
    }
    if(registry.getInterfaces() == null) {
      registry.setInterfaces(interfaces);
    }
    // A mismatch is only logged, and visiting continues.
    if(!superName.equals(registry.getSuperName())) {
      RebelLog.echo(new StringBuffer().append("JavaRebel: Class '").append(this.className.replace('/', '.')).append("' has new superclass '").append(superName.replace('/', '.')).append("' and could not be reloaded!").toString());
    }
    // Equal lengths are compared as sets, so a reordered list such as [A, B] against [B, A] is
    // accepted.
    if(interfaces.length != registry.getInterfaces().length) {
      RebelLog.echo(new StringBuffer().append("JavaRebel: Class '").append(this.className.replace('/', '.')).append("' implements new interfaces and could not be reloaded!").toString());
    } else {
      if(!new HashSet(Arrays.asList(interfaces)).equals(new HashSet(Arrays.asList(registry.getInterfaces())))) {
        RebelLog.echo(new StringBuffer().append("JavaRebel: Class '").append(this.className.replace('/', '.')).append("' implements new interfaces and could not be reloaded!").toString());
      }
    }

    registry.clearMethods();
    // the generated class is public abstract (1025) and declares no interfaces
    super.visit(version, 1025, this.superName, signature, superName, null);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
  }

  public void visitOuterClass(String owner, String name, String desc) {
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // 0x8 is ACC_STATIC. Names are keyed as descriptor plus name, for example
    // "Ljava/lang/String;title", and the field is always passed on to the next visitor.
    if ((access & 0x8) == 0) {
      if (!this.classInfo.getMethodNames().contains(new StringBuffer().append(desc).append(name).toString())) {
        this.classInfo.getLoadedNames().add(new StringBuffer().append(desc).append(name).toString());
      }
    } else if (!this.classInfo.getConstructorNames().contains(new StringBuffer().append(desc).append(name).toString())) {
      // A static field whose key is not in the constructor names is recorded as ignored and
      // reported as uninitialized.
      this.classInfo.getIgnoredNames().add(new StringBuffer().append(desc).append(name).toString());
      RebelLog.echo(new StringBuffer().append("JavaRebel: Class '").append(this.className.replace('/', '.')).append(" has a new static field '").append(name).append("' of type '").append(TypeDescriptor.getType(desc).getClassName()).append("' and it will not be initialized!").toString());
    }
    return super.visitField(access, name, desc, signature, value);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // 1024 is ACC_ABSTRACT and 0x100 is ACC_NATIVE. Such methods have no body to rewrite, so they
    // pass through unchanged.
    if (((access & 1024) != 0) || ((access & 0x100) != 0)) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    if (name.equals("<init>")) {
      // Without verification support, returning null drops the constructor from the generated
      // class.
      if (!(VerifyChecker.verifyAvailable)) return null;

      // constructors become public static __init__ methods taking the instance as first argument
      String initDesc = ReflectionUtils.prependReceiverType(this.className, desc);
      this.classInfo.registerMethod(access, this.superName, "__init__", initDesc, desc);

      String rewrittenDesc = initDesc;
      // Access 9 is public static. The visitor comes straight from cv, so ConstructorRewriter2 can
      // write to it directly as well as through the RebelMethodVisitor chain.
      MethodVisitor originalVisitor = cv.visitMethod(9, "__init__", rewrittenDesc, signature, exceptions);
      RebelMethodVisitor rebelVisitor = new RebelMethodVisitor(originalVisitor, this.className, this.classResolver, 9, "__init__", rewrittenDesc);
      MethodVisitor newConstructorVisitor =  new ConstructorRewriter2(rebelVisitor, originalVisitor, this.classResolver, 9, this.className, "__init__", rewrittenDesc);
      return newConstructorVisitor;
    } else if (name.equals("<clinit>")) {
      // the static initializer only loads the class and touches its declared methods
      MethodVisitor newCv2 = super.visitMethod(8, "<clinit>", "()V", null, null);

          // The original initializer body is discarded: null is returned, so the original
          // instructions are never visited.
          newCv2.visitCode();
          ClassBytecodeHelper.emitClassForName(newCv2, this.className.replace('/', '.'));
          newCv2.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getDeclaredMethods", "()[Ljava/lang/reflect/Method;");
          newCv2.visitInsn(Opcodes.POP);
          newCv2.visitInsn(Opcodes.RETURN);
          // A max stack of 2 covers the values pushed by emitClassForName and getDeclaredMethods.
          newCv2.visitMaxs(2, 0);
          newCv2.visitEnd();
          return null;
    } else {
      String originalDesc = desc;
      // Instance methods take the class as a leading receiver parameter. Static methods keep their
      // descriptor but get the "__RS__" suffix, so foo becomes foo__RS__.
      if ((access & 0x8) == 0) {
        desc = ReflectionUtils.prependReceiverType(this.className, desc);
      } else {
        name = new StringBuffer().append(name).append("__RS__").toString();
      }
      // The original descriptor is registered next to the rewritten one, so the registry can map
      // one to the other.
      this.classInfo.registerMethod(access, this.superName, name, desc, originalDesc);
      return new RebelMethodVisitor(cv.visitMethod(9, name, desc, signature,
          exceptions), this.className, this.classResolver, access, name, desc);
    }
  }
}
