/*
 * Rewrites a class being reloaded against its recorded ClassDescriptor. visit checks the incoming
 * superclass and interfaces against the recorded ones, logs any change, and re-emits the class as
 * public abstract under the descriptor's internal name. visitMethod re-declares each concrete
 * method under its recorded name, descriptor and modifiers and routes its body through
 * InvokeRewriter. Constructors become a guarded stub when RewriteOptions is enabled and are
 * dropped otherwise. visitEnd then appends two static dispatch methods that choose a method by its
 * int index.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectorClassAdapter extends ClassAdapter implements MethodInstructionListener, FieldInstructionListener {
  private final String className;
  private final ClassPath classLoaderSource;
  private final ClassDescriptor classInfo;
  private final String internalName;

  /**
   * The class must already be known to classLoaderSource and loadable through its class loader; a
   * missing class is rethrown as RewriteException before the descriptor is marked loaded.
   */
  public SelectorClassAdapter(ClassVisitor visitor, String className, ClassPath classLoaderSource) {
    super(visitor);
    this.classLoaderSource = classLoaderSource;
    this.classInfo = classLoaderSource.findClassInfo(className);
    this.internalName = classInfo.getInternalName();
    this.className = className;
    try {
      // The loader takes a dotted name, so slashes in the internal form are replaced.
      classLoaderSource.getClassLoader().loadClass(className.replace('/', '.'));
    }
    catch (ClassNotFoundException e) {
      throw new RewriteException(e);
    }
    classInfo.markLoaded();
  }

  public void visit(int version, int access, String name, String signature, String superName, String interfaces[]) {
    ClassDescriptor current = classLoaderSource.findClassInfo(className);
    // The first visit records the baseline supertypes, so only later visits can report a changed
    // superclass or interface set.
    if (current.getSuperclass() == null) {
      current.setSuperclass(superName);
    }
    if (current.getInterfaces() == null) {
      current.setInterfaces(interfaces);
    }
    if (!superName.equals(current.getSuperclass())) {
      RebelLogger.echo("JRebel: Class '" + className.replace('/', '.') + "' has new superclass '" + superName.replace('/', '.') + "' and could not be reloaded!");
    }
    // A different count is reported at once. With equal counts the arrays are compared as sets, so
    // the same interfaces in a new order are not reported.
    if (interfaces.length != current.getInterfaces().length) {
      RebelLogger.echo("JRebel: Class '" + className.replace('/', '.') + "' implements new interfaces and could not be reloaded!");
    }
    else {
      Set existingInterfaces = new HashSet(Arrays.asList(interfaces));
      Set currentInterfaces = new HashSet(Arrays.asList(current.getInterfaces()));
      if (!existingInterfaces.equals(currentInterfaces)) {
        RebelLogger.echo("JRebel: Class '" + className.replace('/', '.') + "' implements new interfaces and could not be reloaded!");
      }
    }
    // public abstract
    super.visit(version, 1025, internalName, signature, superName, null);
  }

  public void visitEnd() {
    addInstanceSelector();
    addStaticSelector();
    super.visitEnd();
  }

  /**
   * Builds __jr_static_selector__(int, Object[]): a lookupswitch on the index jumps to a case that
   * unpacks the array as the target's arguments, calls the method with invokestatic and returns
   * its value.
   */
  private void addStaticSelector() {
    // public static synthetic
    CodeEmitter mg = new CodeEmitter(4105, new MethodDescriptor("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, delegate);
    mg.visitCode();

    Label begin = new Label();
    mg.visitLabel(begin);
    mg.visitJumpInsn(50001, begin);

    List methods = new ArrayList();
    for (Iterator iter = classInfo.getMethods().iterator(); iter.hasNext();) {
      MethodEntry entry = (MethodEntry) iter.next();
      // if the method is static
      if (Modifier.isStatic(entry.getMember().getModifiers())) {
        methods.add(entry);
      }
    }
    // The JVM requires lookupswitch keys in ascending order and without duplicates, so the sort
    // must leave getIndex values ascending. For example, static methods with indices 3 and 7 give
    // cases [3, 7]; a call with index 7 runs the second case, and index 5 falls to the none label.
    Collections.sort(methods, new IndexComparator(this));
    int[] cases = new int[methods.size()];
    Label[] labels = new Label[methods.size()];
    Label none = new Label();
    for (int i = 0; i < labels.length; i++) {
      cases[i] = ((MethodEntry) methods.get(i)).getIndex();
      labels[i] = new Label();
    }
    mg.loadArg(0);
    mg.visitLookupSwitchInsn(none, cases, labels);
    for (int i = 0; i < labels.length; i++) {
      MethodEntry entry = (MethodEntry) methods.get(i);
      // begin switch case
      mg.visitLabel(labels[i]);

      mg.loadArg(1);
      BytecodeHelpers.emitBoxedArguments(mg, entry.getMember().getDescriptor());
      // invokestatic
      mg.visitMethodInsn(184, internalName, entry.getKey().getName(), entry.getKey().getDescriptor());
      mg.returnValue(DescriptorUtil.returnOpcode(entry.getMember().getDescriptor()));
      // end switch case
      mg.endCase();
    }
    // Unmatched indices throw the value read from the static NO_SUCH_METHOD field instead of
    // returning.
    mg.visitLabel(none);
    // getstatic, then athrow
    mg.visitFieldInsn(178, DescriptorUtil.toDescriptor(noSuchMethodExceptionClass == null ? (noSuchMethodExceptionClass = classForName("com.talnolio.javarebel.fQ")) : noSuchMethodExceptionClass), "NO_SUCH_METHOD", "L" + DescriptorUtil.toDescriptor(dispatchClass == null ? (dispatchClass = classForName("com.talnolio.javarebel.dj")) : dispatchClass) + ";");
    mg.visitInsn(191);
    mg.endMethod();
  }

  /**
   * Builds __jr_selector__(int, Object, Object[]). It follows the static selector, except that
   * each case first casts the second argument to this class and pushes it ahead of the unpacked
   * arguments.
   */
  private void addInstanceSelector() {
    // public static synthetic
    CodeEmitter mg = new CodeEmitter(4105, new MethodDescriptor("__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, delegate);
    mg.visitCode();

    Label begin = new Label();
    mg.visitLabel(begin);
    mg.visitJumpInsn(50001, begin);

    List methods = new ArrayList();
    for (Iterator iter = classInfo.getMethods().iterator(); iter.hasNext();) {
      MethodEntry entry = (MethodEntry) iter.next();
      // if the method is not static
      if (!Modifier.isStatic(entry.getMember().getModifiers())) {
        methods.add(entry);
      }
    }
    Collections.sort(methods, new InstanceOrderComparator(this));
    int[] cases = new int[methods.size()];
    Label[] labels = new Label[methods.size()];
    Label none = new Label();
    for (int i = 0; i < labels.length; i++) {
      cases[i] = ((MethodEntry) methods.get(i)).getIndex();
      labels[i] = new Label();
    }
    mg.loadArg(0);
    mg.visitLookupSwitchInsn(none, cases, labels);
    for (int i = 0; i < labels.length; i++) {
      MethodEntry entry = (MethodEntry) methods.get(i);
      // begin switch case
      mg.visitLabel(labels[i]);

      mg.loadArg(1);
      mg.checkCast(DescriptorUtil.objectType(className));
      mg.loadArg(2);
      BytecodeHelpers.emitBoxedArguments(mg, entry.getMember().getDescriptor());
      // invokestatic
      mg.visitMethodInsn(184, internalName, entry.getKey().getName(), entry.getKey().getDescriptor());
      mg.returnValue(DescriptorUtil.returnOpcode(entry.getMember().getDescriptor()));
      // end switch case
      mg.endCase();
    }
    mg.visitLabel(none);
    // getstatic, then athrow
    mg.visitFieldInsn(178, DescriptorUtil.toDescriptor(noSuchMethodExceptionClass == null ? (noSuchMethodExceptionClass = classForName("com.talnolio.javarebel.fQ")) : noSuchMethodExceptionClass), "NO_SUCH_METHOD", "L" + DescriptorUtil.toDescriptor(dispatchClass == null ? (dispatchClass = classForName("com.talnolio.javarebel.dj")) : dispatchClass) + ";");
    mg.visitInsn(191);
    mg.endMethod();
  }

  /**
   * A static field absent from the recorded descriptor is still emitted, with a warning that it
   * will not be initialized.
   */
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if (Modifier.isStatic(access) && classInfo.getField(name, desc) == null) {
      RebelLogger.echo("JRebel: Class '" + className.replace('/', '.') + " has a new static field '" + name + "' of type '" + DescriptorUtil.parseType(desc).getClassName() + "' and it will not be initialized!");
    }
    return super.visitField(access, name, desc, signature, value);
  }

  /**
   * Both class references are resolved on first use by the selector builders and then reused.
   */
  static Class noSuchMethodExceptionClass;

  static Class dispatchClass;

  /**
   * Empty overrides drop the InnerClasses and OuterClass attributes from the output.
   */
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
  }

  public void visitOuterClass(String owner, String name, String desc) {
  }
  
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // abstract or native methods are passed on unchanged
    if ((access & 0x400) != 0 || (access & 0x100) != 0) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    MemberDescriptor currentMember = classInfo.getMethod(name, desc).getKey();
    MethodVisitor guard = null;
    // When enabled, a constructor keeps its original signature as a stub that only returns, and
    // its body is also sent to the renamed method through GuardedMethodAdapter.
    if (name.equals("<init>") && RewriteOptions.isEnabled()) {
      guard = delegate.visitMethod(access, name, desc, signature, exceptions);
      // constructor stub that only returns
      guard.visitCode();
      Label start = new Label();
      guard.visitLabel(start);
      guard.visitJumpInsn(50001, start);
      guard.visitInsn(177);
      guard.visitMaxs(0, 0);
      guard.visitEnd();
    }
    // With rewriting disabled, a null visitor discards constructors entirely.
    if (name.equals("<init>") && !RewriteOptions.isEnabled()) {
      return null;
    }
    // The method is declared under the recorded member's modifiers, name and descriptor rather
    // than the incoming ones.
    MethodVisitor renamed = delegate.visitMethod(currentMember.getModifiers(), currentMember.getName(), currentMember.getDescriptor(), signature, exceptions);
    MethodEmitterAdapter rewriter = new InvokeRewriter(renamed, className, classLoaderSource, access, currentMember.getName(), currentMember.getDescriptor());
    if (guard != null) {
      rewriter = new GuardedMethodAdapter(rewriter, guard);
    }
    return rewriter;
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
