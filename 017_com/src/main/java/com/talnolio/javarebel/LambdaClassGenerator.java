/*
 * Class visitor that rewrites a lambda class as it streams through. visit must come first, because
 * it stores the class name that every later field instruction refers to. visitField fills the
 * captured-field lists, visitMethod wraps each public method in a LambdaInvokeRewriter, and
 * visitEnd builds the selector body from those lists once all fields have been seen. The selector
 * kind decides which instruction reaches the target owner and whether the first captured value
 * becomes the call receiver. The class-loader provider built in the constructor is shared by every
 * rewriter this visitor creates.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds selector support to a generated lambda class.
 *
 * The captured fields (arg$N) are recorded together with their descriptors, the fields
 * __JR_LAMBDA_DESCRIPTOR and __JR_LAMBDA_RELOADED are added and a __jr_selector__ method is generated
 * which forwards the captured values and the call arguments to the selector of the target owner.
 * Public methods of the lambda class are rewritten by {@link LambdaInvokeRewriter}.
 *
 * @see {@link LambdaInvokeRewriter}
 */
public class LambdaClassGenerator extends ClassAdapter implements ReservedNames, Opcodes {

  /**
   * Internal name of the class being visited; it stays null until visit runs.
   */
  private String     className = null;
  /**
   * Names of the arg$ fields in the order they were visited; index i pairs with the descriptor at
   * the same index in capturedDescs.
   */
  private final List capturedNames;
  private final List capturedDescs;
  private final String  targetOwner;
  /**
   * Method-handle reference kind of the lambda target; kinds 5 to 9 are handled, and any other
   * value produces a body that throws.
   */
  private final int     selectorKind;
  private final ClassLoaderProvider loaderProvider;
  private final Class targetClass;

  public LambdaClassGenerator(Class targetClass, ClassVisitor cv, MethodType methodType, String targetOwner,
      String targetName, String targetDesc, int selectorKind) {
    super(cv);
    this.capturedNames = new ArrayList();
    this.capturedDescs = new ArrayList();
    this.targetOwner = targetOwner;
    this.selectorKind = selectorKind;
    this.targetClass = targetClass;
    // A null loader means the target came from the bootstrap loader, so the system class loader is
    // used to resolve classes instead.
    ClassLoader cl = targetClass.getClassLoader() != null ? targetClass.getClassLoader() : RebelJarUtil.getSystemClassLoader();
    this.loaderProvider = new LambdaClassLoaderHolder(this, cl);
  }

  @Override
  public void visit(int version, int access, String name, String signature,
                    String superName, String[] interfaces) {
    className = name;
    super.visit(version, access, name, signature, superName, interfaces);

    // 4105 makes the field public, static and synthetic; the descriptor field is declared without
    // an initial value.
    cv.visitField(4105, "__JR_LAMBDA_DESCRIPTOR", LambdaSupport.LAMBDA_DESCRIPTOR_DESC, (String) null, (Object) null);
    // The flag starts out false, so rewritten public methods run their original body until it is
    // set.
    cv.visitField(4105, "__JR_LAMBDA_RELOADED", TypeDescriptor.BOOLEAN_TYPE.getDescriptor(), null, Boolean.FALSE);
  }

  @Override
  public void visitEnd() {
    PerfTimer stopWatch = PerfTimer.createStopWatch("LambdaVisitor");
    try {
      // The selector is emitted before super.visitEnd, because no method can be added once the end
      // of the class has been passed on.
      generateSelectorBody();
    } finally {
      // The null check lets timing be absent without failing the visit.
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
    super.visitEnd();
  }

  @Override
  public FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
    // Only fields named arg$… are recorded as captured values; every field, recorded or not, is
    // passed on unchanged.
    if (name.startsWith("arg$")) {
      capturedNames.add(name);
      capturedDescs.add(desc);
    }
    return super.visitField(access, name, desc, signature, value);
  }

  private void generateSelectorBody() {
    // 4097 makes the selector public and synthetic; its int argument is read only in the error
    // branch below, and its Object[] holds the call arguments that are forwarded.
    CodeEmitter log = new CodeEmitter(4097,
        new MethodDescriptor("__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);
    log.visitCode();

    // synthetic line number markers around the forwarding call
    emitLabelJump(log, 65531);

    // Kinds 5, 6, 7 and 9 return the target selector's result, while kind 8 returns the object
    // created by NEW.
    if (6 == selectorKind) {
      // REF_invokeStatic
      pushCapturedArgs(log, 0);
      // 184 is INVOKESTATIC; offset 0 puts every captured value into the array, because there is
      // no receiver to load.
      log.visitMethodInsn(184, targetOwner, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
      emitLabelJump(log, 65533);
      log.returnValue();

    } else if (5 == selectorKind || 7 == selectorKind) {
      // REF_invokeVirtual or REF_invokeSpecial
      pushCapturedArgs(log, 1);
      // 182 is INVOKEVIRTUAL on the receiver taken from the first captured field.
      log.visitMethodInsn(182, targetOwner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
      emitLabelJump(log, 65533);
      log.returnValue();

    } else if (9 == selectorKind) {
      // REF_invokeInterface
      pushCapturedArgs(log, 1);
      // 185 is INVOKEINTERFACE, so the interface flag passed here is true.
      log.visitMethodInsn(185, targetOwner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", true);
      emitLabelJump(log, 65533);
      log.returnValue();

    } else if (8 == selectorKind) {
      // REF_newInvokeSpecial
      log.visitTypeInsn(187, targetOwner);
      // NEW (187) plus DUP (89) leave two references: one is consumed by the constructor or
      // init-selector call, and the other is returned.
      log.visitInsn(89);
      if (JvmCapabilities.isFullCapabilityAvailable()) {
        // Opcode 1 pushes null as the first constructor argument, ahead of the signature key and
        // the array.
        log.visitInsn(1);
        pushCapturedArgs(log, 0);
        log.visitMethodInsn(183, targetOwner, "<init>", CONSTRUCTOR_DESC, false);

      } else {
        pushCapturedArgs(log, 0);
        // Without full capability, the init selector named after the owner is called with
        // INVOKEVIRTUAL and returns void, so the duplicated reference is what gets returned.
        log.visitMethodInsn(182, targetOwner, RebelNames.makeInitSelector(targetOwner), "(I[Ljava/lang/Object;)V", false);
      }
      emitLabelJump(log, 65533);
      log.returnValue();
    } else {
        // unknown kind, throw error.
        log.push(className);
        // The helper receives the lambda class name and the int selector argument, and the
        // NoSuchMethodError it returns is thrown.
        log.loadArg(0);
        log.invokeStatic(
                TypeDescriptor.getType(ReloadableMethods.class),
                MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)"));
        log.throwException();
    }

    log.visitMaxs(0, 0);
    log.visitEnd();
  }

  /**
   * Leaves on the stack, in order, the receiver (only when offset is 1 and a captured field
   * exists), the int key from __JR_LAMBDA_DESCRIPTOR, and an Object[] holding the captured values
   * after the first offset ones followed by the call arguments. Example: offset 0, captured arg$1
   * and arg$2, and three call arguments give an array of length 5, with the captured values at 0
   * and 1 and the arguments at 2 to 4.
   */
  private void pushCapturedArgs(CodeEmitter log, int offset) {
    // Load the first captured value as the call target
    if (capturedNames.size() > 0 && offset > 0) {
      log.loadThis();
      log.visitFieldInsn(180, className, (String) capturedNames.get(0), (String) capturedDescs.get(0));
    }
    // Push the target signature key
    log.visitFieldInsn(178, className, "__JR_LAMBDA_DESCRIPTOR", LambdaSupport.LAMBDA_DESCRIPTOR_DESC);
    log.invokeVirtual(TypeDescriptor.getType(LambdaDescriptor.class), MethodDescriptor.getMethod("int getTargetSignatureKey()"));
    // With offset 1 and a single captured field, nothing is left to copy, so the argument array is
    // forwarded as it is.
    if (capturedNames.size() > offset) {
      // new Object[args.length + capturedCount]
      log.loadArg(1);
      log.arrayLength();
      log.push(capturedNames.size() - offset);
      // 96 is IADD, giving args.length plus the number of captured values copied in.
      log.visitInsn(96);

      log.newArray(TypeDescriptor.getType(Object.class));
      for (int i = 0; i < capturedNames.size() - offset; i++) {
        log.dup();
        log.push(i);
        // Load the captured field
        log.loadThis();
        log.visitFieldInsn(180, className, (String) capturedNames.get(i + offset), (String) capturedDescs.get(i + offset));
        if (((String) capturedDescs.get(i + offset)).length() == 1) {
          // Box primitive values
          log.box(TypeDescriptor.getType((String) capturedDescs.get(i + offset)));
        }
        log.arrayStore(TypeDescriptor.getType(Object.class));
      }
      // After this dup the stack ends in [array, array]; the loads and swaps turn that into
      // [array, args, 0, array, count, args.length], which arraycopy consumes, leaving the filled
      // array for the selector call.
      log.dup();

      // System.arraycopy(args, 0, array, capturedCount, args.length)
      log.loadArg(1);
      log.swap();
      log.push(0);
      log.swap();
      log.push(capturedNames.size() - offset);
      log.loadArg(1);
      log.arrayLength();
      log.visitMethodInsn(184, TypeDescriptor.getInternalName(System.class), "arraycopy",
              "(Ljava/lang/Object;ILjava/lang/Object;II)V", false);
    } else {
      // Pass the arguments unchanged
      log.loadArg(1);
    }
  }

  /**
   * Marks the current position with the given line number.
   * 
   * @param log the method visitor
   * @param valueTo the line number
   */
  protected void emitLabelJump(MethodVisitor log, int valueTo) {
    Label label = new Label();
    log.visitLabel(label);
    log.visitLineNumber(valueTo, label);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
      final String[] exceptions) {
    final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Non-public methods pass through untouched; only public methods get the reload prologue and
    // the call rewriting.
    if (Modifier.isPublic(access)) {
      // className is already set here because visit precedes visitMethod.
      return new LambdaInvokeRewriter(mv, targetClass, className, loaderProvider, access, name, desc);
    }
    return mv;
  }
}
