/*
 * Generates the bytecode for field access helpers on instrumented classes: per field, a static
 * synthetic getter proxy and setter proxy, and per class an int-returning simple proxy and an
 * Object-returning dispatch method. addMemberForwarders picks one of two bodies for both proxies
 * of a field: a plain GETFIELD/PUTFIELD, or a checked body that consults per-field state and calls
 * the FieldAccessCalls get or set helper. addCompanionMembers adds the two class-level methods
 * only when the class's MethodTable is non-empty. Throughout, MethodInfo2.getDescriptor() supplies
 * the field name, getName() the field's type descriptor, and flags the field's index used by state
 * checks and the dispatch switch.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ModuleRegistry;

public class FieldAccessorGenerator
{
  public static void addMemberForwarders(ClassVisitor cv, String className, MethodInfo2 member, ClassContext context)
  {
    // Direct bodies are chosen only when all four hold: not legacy runtime mode, field accessor
    // generation on, no reload yet, and a versioned name equal to the plain class name. If any
    // fails, both proxies of the field get the checked body.
    boolean directCalls = (!JavaRuntimeInfo.isLegacyMode()) && (RebelFlags.isGenerateFieldAccessor()) && (ReloadState.beforeReload()) && (context.getVersionedName().equals(context.getClassName()));
    
    addGetterProxy(cv, className, member, directCalls);
    addSetterProxy(cv, className, member, directCalls);
  }
  
  private static void addGetterProxy(ClassVisitor cv, String className, MethodInfo2 member, boolean directCalls) {
    // The name comes from prefixFor on the field name. The descriptor takes the owner as
    // OBJECT_DESC and returns the field type, so an int field gives (OBJECT_DESC)I.
    String name = ReloadInvocationRewriter.prefixFor(member.getDescriptor(), true);
    String desc = "(" + KnownNames.OBJECT_DESC + ")" + member.getName();
    // For a private field of a class whose name has no parentheses, the parameter is typed as the
    // class itself, so the body may use it without a cast. Every emitter below repeats this test
    // to choose pushThis over castThis, and both sides must agree: a GETFIELD on an uncast Object
    // does not verify.
    if ((AccessFlags.isPrivate(member.access)) && 
      (!ReloadInvocationRewriter.containsParens(className))) {
      desc = "(" + TypeDescriptor.getObjectType(className).getDescriptor() + ")" + member.getName();
    }
    // static synthetic, without final, volatile and transient
    MethodVisitor code = cv.visitMethod(0x1008 | member.access & ~0xd0, name, desc, null, null);
    code.visitCode();
    if (directCalls) {
      emitDirectGet(code, className, member);
    } else {
      emitGetterWithCheck(code, className, member);
    }
    // A single local is enough: the owner parameter in slot 0.
    code.visitMaxs(4, 1);
    code.visitEnd();
  }
  private static void emitDirectGet(MethodVisitor code, String className, MethodInfo2 member) {
    // Pushes the field index and pops it at once, so the stack is unchanged when the field is
    // read.
    code.visitIntInsn(17, member.flags);
    code.visitInsn(87);
    if ((AccessFlags.isPrivate(member.access)) && 
      (!ReloadInvocationRewriter.containsParens(className))) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, className);
    }
    code.visitFieldInsn(180, className, member.getDescriptor(), member.getName());
    // getOpcode(172) adapts IRETURN to the field type, so every kind of field uses the matching
    // return.
    code.visitInsn(TypeDescriptor.getType(member.getName()).getOpcode(172));
  }
  
  /**
   * Fast and slow paths. The field is read first, and a non-zero state check returns that value at
   * once. On zero, the value is dropped and FieldAccessCalls' get runs with owner, class constant,
   * index and field-type class. Its result is dropped too, and the field is read again and
   * returned.
   */
  public static void emitGetterWithCheck(MethodVisitor code, String className, MethodInfo2 member) {
    Label L0 = new Label();
    Label L1 = new Label();
    boolean staticField = (AccessFlags.isPrivate(member.access)) && (!ReloadInvocationRewriter.containsParens(className));
    TypeDescriptor type = TypeDescriptor.getType(member.getName());
    int retOpcode = type.getOpcode(172);
    
    if (staticField) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, className);
    }
    code.visitFieldInsn(180, className, member.getDescriptor(), member.getName());
    // This second owner reference feeds emitFieldStateCheck. Per the L0 frame, the check leaves
    // just an int over the first read, and IFEQ consumes that int.
    if (staticField) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, className);
    }
    FieldStateSupport.emitFieldStateCheck(code, className, member.flags);
    code.visitJumpInsn(153, L0);
    code.visitInsn(retOpcode);
    code.visitLabel(L0);
    // The L0 frame must list the first read still on the stack. Sorts 1 to 5 all take an INTEGER
    // slot, 6 to 8 their own kinds, and 9 and 10 are listed as Object. Sort 0 leaves the stack
    // empty, and any other sort aborts generation.
    Object[] fArgs; switch (type.getSort()) {
    case 0: 
      fArgs = FrameUtil.EMPTY;
      break;
    case 5: 
    case 4: 
    case 3: 
    case 2: 
    case 1: 
      fArgs = new Object[] { FrameItems.INTEGER };
      break;
    case 6: 
      fArgs = new Object[] { FrameItems.FLOAT };
      break;
    case 7: 
      fArgs = new Object[] { FrameItems.LONG };
      break;
    case 8: 
      fArgs = new Object[] { FrameItems.DOUBLE };
      break;
    case 10: 
      fArgs = new Object[] { "java/lang/Object" };
      break;
    case 9: 
      fArgs = new Object[] { "java/lang/Object" };
      break;
    default: 
      throw new IllegalStateException("unexpected type " + type.getSort() + " " + type);
    }
    // The single local is typed as the class when the descriptor declares it so, otherwise as
    // Object, matching addGetterProxy.
    if (staticField) {
      code.visitFrame(-1, 1, new Object[] { className }, fArgs.length, fArgs);
    } else {
      code.visitFrame(-1, 1, new Object[] { "java/lang/Object" }, fArgs.length, fArgs);
    }
    // Drops the first read before the slow path, so only the helper's result remains on the stack
    // at L1.
    BytecodeEmitter.popValueOfType(code, member.getName());
    if (staticField) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, className);
    }
    code.visitLdcInsn(TypeDescriptor.getObjectType(className));
    ReflectionCallRewriter.pushInt(code, member.flags);
    ReflectionCallRewriter.pushClassOrVoid(code, TypeDescriptor.getType(member.getName()));
    // Stack before the call: owner, class constant, field index and field-type class. The DUP plus
    // value check and branch leave exactly one Object at L1 on both paths, as the frame there
    // states.
    FieldAccessCalls.emitGet(code);
    code.visitInsn(89);
    ValueChecks.emitValueCheck(code);
    ObjectPusher.emitBranchTo(code, L1);
    ObjectPusher.emitValueConversion(code, type);
    code.visitLabel(L1);
    if (staticField) {
      code.visitFrame(-1, 1, new Object[] { className }, 1, new Object[] { "java/lang/Object" });
    } else {
      code.visitFrame(-1, 1, new Object[] { "java/lang/Object" }, 1, new Object[] { "java/lang/Object" });
    }
    // The helper's result is discarded, so the method returns whatever the field holds after the
    // call.
    code.visitInsn(87);
    if (staticField) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, className);
    }
    code.visitFieldInsn(180, className, member.getDescriptor(), member.getName());
    code.visitInsn(retOpcode);
  }
  

  /**
   * The setter counterpart of addGetterProxy: the descriptor takes the owner and then the new
   * value, and returns void.
   */
  private static void addSetterProxy(ClassVisitor cv, String className, MethodInfo2 member, boolean directCalls)
  {
    String name = ReloadInvocationRewriter.prefixFor(member.getDescriptor(), false);
    String desc = "(" + KnownNames.OBJECT_DESC + member.getName() + ")V";
    if ((AccessFlags.isPrivate(member.access)) && 
      (!ReloadInvocationRewriter.containsParens(className))) {
      desc = "(" + TypeDescriptor.getObjectType(className).getDescriptor() + member.getName() + ")V";
    }
    // static synthetic, without final, volatile and transient
    MethodVisitor code = cv.visitMethod(0x1008 | member.access & ~0xd0, name, desc, null, null);
    code.visitCode();
    if (directCalls) {
      emitDirectSet(code, className, member);
    } else {
      emitSetterWithCheck(code, className, member);
    }
    // Three locals cover the owner in slot 0 and a value that, as a long or double, takes slots 1
    // and 2.
    code.visitMaxs(6, 3);
    code.visitEnd();
  }
  
  private static void emitDirectSet(MethodVisitor code, String className, MethodInfo2 member) {
    code.visitIntInsn(17, member.flags);
    code.visitInsn(87);
    if ((AccessFlags.isPrivate(member.access)) && 
      (!ReloadInvocationRewriter.containsParens(className))) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, className);
    }
    // getOpcode(21) adapts ILOAD to the field type to load the new value from slot 1.
    code.visitVarInsn(TypeDescriptor.getType(member.getName()).getOpcode(21), 1);
    code.visitFieldInsn(181, className, member.getDescriptor(), member.getName());
    code.visitInsn(177);
  }
  
  /**
   * Writes the field directly first. Then it passes the owner lookup result, class constant, field
   * index and the same value to FieldAccessCalls' set, so the value reaches both the field and the
   * helper.
   */
  public static void emitSetterWithCheck(MethodVisitor code, String className, MethodInfo2 member) {
    boolean staticField = (AccessFlags.isPrivate(member.access)) && (!ReloadInvocationRewriter.containsParens(className));
    
    if (staticField) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, className);
    }
    code.visitVarInsn(TypeDescriptor.getType(member.getName()).getOpcode(21), 1);
    code.visitFieldInsn(181, className, member.getDescriptor(), member.getName());
    if (staticField) {
      BytecodeEmitter.pushThis(code);
    } else {
      BytecodeEmitter.castThis(code, TypeDescriptor.getInternalName(VersionedObject.class));
    }
    ObjectPusher.emitOwnerLookup(code, className);
    BytecodeEmitter.pushClassConstantOf(code, TypeDescriptor.getObjectType(className));
    ReflectionCallRewriter.pushInt(code, member.flags);
    BytecodeEmitter.loadLocalOfType(code, 1, member.getName());
    FieldAccessCalls.emitSet(code);
    code.visitInsn(177);
  }
  

  /**
   * The version-stripped name is used for field instructions and as the string callers are matched
   * against. The versioned name only types this in the dispatch frames and the generic-access
   * class constant.
   */
  public static void addCompanionMembers(ClassVisitor cv, ClassContext context)
  {
    String className = ModuleRegistry.stripVersionSuffix(context.getClassName());
    String superClassName = context.getSuperName();
    MethodTable methodsInfo = context.getMethodsInfo();
    
    if (methodsInfo.size() > 0) {
      addSimpleProxy(cv, className, superClassName, context.isRedefinableFlag());
      addDispatchMethod(cv, className, context.getVersionedName(), context.shouldRedefine(), superClassName, context.getMethodsInfo(), context.isRedefinableFlag());
    }
  }
  
  // Reads the field, optionally stores the new value, and returns the previous one
  private static void emitFieldAccess(MethodVisitor code, String ownerName, String fieldName, String fieldDesc) { if (code == null) {
      return;
    }
    
    // Locals of the dispatch method are this, String, Object, boolean and int, plus slot 5 for the
    // previous value. Writing index 5 targets the new last entry only when frameArgs has exactly
    // those five entries.
    Object[] frameArgs = FrameUtil.buildFrameArgsFromFlags(ownerName, 0, "(" + KnownNames.STRING_DESC + KnownNames.OBJECT_DESC + "ZI)" + KnownNames.OBJECT_DESC);
    Object[] fallThroughFrame = new Object[frameArgs.length + 1];
    System.arraycopy(frameArgs, 0, fallThroughFrame, 0, frameArgs.length);
    fallThroughFrame[5] = "java/lang/Object";
    
    // The entry stack is this, the Object argument and this, as left by emitDispatch. The old
    // value comes from the top this and is boxed for a one-character primitive descriptor before
    // being kept in slot 5.
    code.visitFieldInsn(180, ownerName, fieldName, fieldDesc);
    if (ReflectionCallRewriter.isSingleCharacter(fieldDesc)) {
      ModeEnum.valueOf(fieldDesc).emitBox(code);
    }
    code.visitVarInsn(58, 5);
    // Primitive fields always store the unboxed argument; reference fields branch on the boolean
    // in slot 3.
    if (ReflectionCallRewriter.isSingleCharacter(fieldDesc)) {
      ModeEnum.valueOf(fieldDesc).emitUnbox(code);
    } else {
      Label l0 = new Label();
      Label l1 = new Label();
      // If slot 3 is true, the argument is popped and null is stored. If it is false, the argument
      // is converted and cast: for a String field, CHECKCAST java/lang/String.
      code.visitVarInsn(21, 3);
      code.visitJumpInsn(153, l1);
      code.visitInsn(87);
      code.visitInsn(1);
      code.visitJumpInsn(167, l0);
      
      code.visitLabel(l1);
      code.visitFrame(-1, fallThroughFrame.length, fallThroughFrame, 2, new Object[] { ownerName, "java/lang/Object" });
      ReflectionCallRewriter.emitConvert(code, TypeDescriptor.getType(fieldDesc).getInternalName());
      code.visitTypeInsn(192, TypeDescriptor.getType(fieldDesc).getInternalName());
      
      code.visitLabel(l0);
      code.visitFrame(-1, fallThroughFrame.length, fallThroughFrame, 2, new Object[] { ownerName, TypeDescriptor.getType(fieldDesc).getInternalName() });
    }
    // Stores into the remaining this and returns the saved previous value, boxed when the field is
    // primitive.
    code.visitFieldInsn(181, ownerName, fieldName, fieldDesc);
    code.visitVarInsn(25, 5);
    code.visitInsn(176); }
  
  /**
   * No visitMaxs here; emitSimpleProxy sets it separately in each branch.
   */
  private static void addSimpleProxy(ClassVisitor cv, String name, String superName, boolean companion) {
    MethodVisitor code = ObjectHelper.visitSimpleProxyMethod(cv);
    code.visitCode();
    emitSimpleProxy(code, name, superName, companion);
    code.visitEnd();
  }
  

  /**
   * Emits the dispatch body with parameters String in slot 1, Object in 2, boolean in 3 and int in
   * 4. For this class's name it updates the state entry and the field picked by the int, and
   * returns the old value. Otherwise it returns null or forwards all arguments to the superclass
   * dispatch.
   */
  public static void emitDispatch(MethodVisitor code, String className, boolean directCalls, String superClassName, MethodTable methodsInfo, String name, boolean companion)
  {
    boolean directDelegation = (RebelFlags.isGenerateFieldAccessor()) && (ReloadState.beforeReload()) && ((companion) || (!JavaRuntimeInfo.isLegacyMode()));
    if ((!directDelegation) && (methodsInfo.size() > 0)) {
      Label L0 = new Label();
      // IF_ACMPEQ compares references, so only the same interned string matches. An equal but
      // separate String takes the mismatch branch.
      code.visitLdcInsn(className);
      code.visitVarInsn(25, 1);
      code.visitJumpInsn(165, L0);
      // With directCalls, a foreign class name yields null instead of reaching the superclass.
      if (directCalls) {
        code.visitInsn(1);
        code.visitInsn(176);
      }
      else {
        code.visitVarInsn(25, 0);
        code.visitVarInsn(25, 1);
        code.visitVarInsn(25, 2);
        code.visitVarInsn(21, 3);
        code.visitVarInsn(21, 4);
        ObjectHelper.emitSuperDispatch(code, superClassName);
        code.visitInsn(176);
      }
      code.visitLabel(L0);
      Object[] frameArgs = FrameUtil.buildFrameArgsFromFlags(name, 0, "(" + KnownNames.STRING_DESC + KnownNames.OBJECT_DESC + "ZI)" + KnownNames.OBJECT_DESC);
      code.visitFrame(-1, frameArgs.length, frameArgs, 0, FrameUtil.EMPTY);
      // Generic access hands class constant, this, the Object argument, the int, the boolean and
      // the state array to one helper, with no per-field code.
      if (methodsInfo.usesGenericAccess()) {
        BytecodeEmitter.pushClassConstantOf(code, TypeDescriptor.getObjectType(name));
        code.visitVarInsn(25, 0);
        code.visitVarInsn(25, 2);
        code.visitVarInsn(21, 4);
        code.visitVarInsn(21, 3);
        code.visitVarInsn(25, 0);
        FieldStateSupport.loadFieldStates(code, className);
        FieldAccessCalls.emitGenericAccess(code);
        code.visitInsn(176);
      } else {
        // loadFieldStates turns the top this into the state array, and BASTORE writes the negated
        // boolean at the int index. For example, false with index 2 stores 1 at entry 2. The stack
        // is then left as this, the Object argument and this.
        code.visitVarInsn(25, 0);
        code.visitVarInsn(25, 2);
        code.visitVarInsn(25, 0);
        code.visitVarInsn(25, 0);
        FieldStateSupport.loadFieldStates(code, className);
        code.visitVarInsn(21, 4);
        code.visitVarInsn(21, 3);
        code.visitInsn(4);
        code.visitInsn(130);
        code.visitInsn(84);
        
        // With a single field, the int only selects the state entry; the field is accessed without
        // a switch.
        if (methodsInfo.size() == 1) {
          MethodInfo2 method = (MethodInfo2)methodsInfo.getMethods().get(0);
          emitFieldAccess(code, className, method.getDescriptor(), method.getName());
        } else {
          Label[] lbs = new Label[methodsInfo.size()];
          for (int i = 0; i < lbs.length; i++) {
            lbs[i] = new Label();
          }
          Label label = new Label();
          code.visitVarInsn(21, 4);
          // Labels are indexed by MethodInfo2.flags, so flags must run densely from 0 to size-1
          // with each used once.
          code.visitTableSwitchInsn(0, lbs.length - 1, label, lbs);
          
          for (MethodInfo2 method : methodsInfo.getMethods()) {
            code.visitLabel(lbs[method.flags]);
            code.visitFrame(-1, frameArgs.length, frameArgs, 3, new Object[] { name, "java/lang/Object", name });
            emitFieldAccess(code, className, method.getDescriptor(), method.getName());
          }
          // An out-of-range index lands here, for example 5 with three fields: the three stack
          // values are popped and null is returned.
          code.visitLabel(label);
          code.visitFrame(-1, frameArgs.length, frameArgs, 3, new Object[] { name, "java/lang/Object", name });
          code.visitInsn(87);
          code.visitInsn(87);
          code.visitInsn(87);
          code.visitInsn(1);
          code.visitInsn(176);
        }
      }
      // Six locals include slot 5, where emitFieldAccess keeps the old value.
      code.visitMaxs(6, 6);
    } else {
      code.visitInsn(1);
      code.visitInsn(176);
      code.visitMaxs(1, 4);
    }
  }
  
  private static void addDispatchMethod(ClassVisitor cv, String className, String name, boolean directCalls, String superClassName, MethodTable methods, boolean companion)
  {
    MethodVisitor code = ObjectHelper.visitDispatchMethod(cv);
    code.visitCode();
    emitDispatch(code, className, directCalls, superClassName, methods, name, companion);
    code.visitEnd();
  }
  
  /**
   * Emits the simple proxy with a String in slot 1 and an int in slot 2. With direct delegation it
   * just returns 1. Otherwise the same reference test as emitDispatch picks between returning the
   * state array entry at the int index and calling the superclass proxy.
   */
  public static void emitSimpleProxy(MethodVisitor code, String className, String superClassName, boolean companion) {
    boolean directDelegation = (RebelFlags.isGenerateFieldAccessor()) && (ReloadState.beforeReload()) && ((companion) || (!JavaRuntimeInfo.isLegacyMode()));
    if (directDelegation) {
      code.visitInsn(4);
      code.visitInsn(172);
      code.visitMaxs(1, 1);
    } else {
      Label L0 = new Label();
      code.visitLdcInsn(className);
      code.visitVarInsn(25, 1);
      code.visitJumpInsn(165, L0);
      code.visitVarInsn(25, 0);
      code.visitVarInsn(25, 1);
      code.visitVarInsn(21, 2);
      ObjectHelper.emitSuperSimpleProxy(code, superClassName);
      code.visitInsn(172);
      code.visitLabel(L0);
      Object[] frameArgs = FrameUtil.buildFrameArgsFromFlags(className, 0, "(" + KnownNames.STRING_DESC + "I)I");
      code.visitFrame(-1, frameArgs.length, frameArgs, 0, FrameUtil.EMPTY);
      code.visitVarInsn(25, 0);
      FieldStateSupport.loadFieldStates(code, className);
      code.visitVarInsn(21, 2);
      code.visitInsn(51);
      code.visitInsn(172);
      code.visitMaxs(4, 3);
    }
  }
}
