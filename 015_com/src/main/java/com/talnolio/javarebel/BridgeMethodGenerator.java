/*
 * Adds synthetic bridge methods at the end of a class visit so that a call made under one renamed
 * method descriptor is forwarded to another. generateBridges first gathers the superclass chain
 * and every reachable interface. It then emits bridges for declared methods whose descriptor this
 * class renames, and for interface or forwarded built-in methods the class does not declare but a
 * superclass implements under a different renamed descriptor. createBridgeMethod writes each
 * bridge: it loads this and the arguments, casts where types differ, invokes the target descriptor
 * on this class and returns the result.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class BridgeMethodGenerator extends DelegatingClassVisitor {

  private final static Logger2 log = Logger2.getLogger("Transform");

  private final ClassChange classInfo;

  public BridgeMethodGenerator(ClassVisitor classWriter, ClassChange blueprint) {
    super(classWriter);
    classInfo = blueprint;
  }

  @Override
  public void visitEnd() {
    // Bridges are emitted before the end event is passed on, because no method can be added to a
    // class after visitEnd.
    if (ClassFilters.needsBridges(classInfo.getName())) {
      generateBridges();
    }
    super.visitEnd();
  }

  private void generateBridges() {
    // LinkedHashSet keeps discovery order, so superClasses runs nearest ancestor first, and
    // findRenamedMethod picks the closest implementation.
    Set<ClassChange> superClasses = new LinkedHashSet<>();
    Set<ClassChange> interfaces = new LinkedHashSet<>();

    collectSupertypes(superClasses, interfaces);

    generateRenamedBridges(superClasses, interfaces);

    generateInheritedBridges(superClasses, interfaces);
  }

  /**
   * Generates bridges for methods of this class whose descriptor is renamed,
   * towards the names the supertypes use for the same method.
   */
  private void generateRenamedBridges(Set<ClassChange> superClasses, Set<ClassChange> interfaces) {

    ClassRemapper renaming = new ClassRemapper(classInfo.getName(), classInfo.getReloadCache());

    for (ResolvedMethod method : classInfo.getMethods().getMembers()) {
      // Only instance, non-private, non-bridge, non-constructor methods can be reached
      // through a supertype.
      if (!method.isStatic() && !method.isPrivate() && !AccessFlags.hasFlag(method.access, Opcodes.ACC_BRIDGE)
          && !method.getName().equals("<init>")) {
        // Example: if this class maps descriptor D to D1 and a superclass maps D to D2, a bridge
        // with descriptor D2 is emitted that forwards to D1. If D maps to itself here, the method
        // gets no bridge from this loop.
        String finalName = renaming.mapMethodDesc(method.getDescriptor());
        if (finalName.equals(method.getDescriptor())) {
          continue;
        }

        Set<ClassChange> allParents = new HashSet<>(superClasses);
        allParents.addAll(interfaces);
        Set<String> generatedBridgeNames = new HashSet<>();
        // Built-in methods also get a bridge under their original descriptor that forwards to the
        // renamed one.
        if (BuiltinMethods.getInstance().isBuiltin(method.getName(), method.getDescriptor())) {
          generatedBridgeNames.add(method.getDescriptor());
        }
        for (ClassChange sc : allParents) {
          ResolvedMethod superMethod = sc.getMethods().findMember(method.getName(), method.getDescriptor());
          if (superMethod != null && !superMethod.isStatic() && !superMethod.isPrivate()) {
            ClassRemapper superRenaming = new ClassRemapper(sc.getName(), sc.getReloadCache());
            String superFinalName = superRenaming.mapMethodDesc(method.getDescriptor());
            // A parent whose renamed descriptor equals finalName gets no bridge, since that bridge
            // would declare the implementation's own descriptor a second time.
            if (!superFinalName.equals(finalName)) {
              generatedBridgeNames.add(superFinalName);
            }
          }
        }
        for (String superFinalName : generatedBridgeNames) {
          createBridgeMethod(method.access, method.getName(), superFinalName, finalName);
        }
      }
    }
  }

  /** Generates bridges for interface methods that this class inherits but does not declare. */
  private void generateInheritedBridges(Set<ClassChange> superClasses, Set<ClassChange> interfaces) {
    // This set is shared across all interfaces and the forwarded built-in methods, so each bridge
    // descriptor is emitted at most once per class.
    Set<String> bridgeNames = new HashSet<>();
    for (ClassChange intrf : interfaces) {
      ClassRemapper superRenaming = new ClassRemapper(intrf.getName(), intrf.getReloadCache());

      for (ResolvedMethod method : intrf.getMethods().getMembers()) {
        // Only methods this class does not declare are considered here; declared ones are handled
        // by generateRenamedBridges.
        if (!method.isStatic() && !method.isPrivate() && !method.isFinal()
            && classInfo.getMethods().findMember(method.getName(), method.getDescriptor()) == null) {
          String finalName = superRenaming.mapMethodDesc(method.getDescriptor());

          // only generate bridge method if super method has been renamed
          if (finalName.equals(method.getDescriptor())) {
            continue;
          }
          // The target is the descriptor under which the nearest superclass implementing the
          // method was renamed. For built-in parent methods with no such superclass, the original
          // descriptor is used.
          String parentFinalName = findRenamedMethod(method.getName(), method.getDescriptor(), superClasses);
          if (parentFinalName == null && BuiltinMethods.getInstance().isBuiltinParent(method.getName(), method.getDescriptor())) {
            parentFinalName = method.getDescriptor();
          }
          // Example: the interface renames D to D2 and the superclass renames D to D1, so a bridge
          // with D2 that forwards to D1 is emitted. If both give the same descriptor, nothing is
          // added.
          if (parentFinalName != null && !parentFinalName.equals(finalName)) {
            if (bridgeNames.add(finalName)) {
              createBridgeMethod(method.access, method.getName(), finalName, parentFinalName);
            }
          }
        }
      }
    }

    // A forwarded built-in method gets a public bridge under its original descriptor when two
    // things hold: the class does not declare it, and the nearest superclass implementing it uses
    // a different renamed descriptor.
    for (MethodSignature fwdFingerprint : BuiltinMethods.getInstance().getForwardedMethods()) {
      if (classInfo.getMethods().findMember(fwdFingerprint.getName(), fwdFingerprint.getDescriptor()) != null) {
        continue;
      }
      String parentFinalName = findRenamedMethod(fwdFingerprint.getName(), fwdFingerprint.getDescriptor(), superClasses);
      if (parentFinalName != null && !parentFinalName.equals(fwdFingerprint.getDescriptor())) {
        if (bridgeNames.add(fwdFingerprint.getDescriptor())) {
          // 1 = ACC_PUBLIC
          createBridgeMethod(Opcodes.ACC_PUBLIC, fwdFingerprint.getName(), fwdFingerprint.getDescriptor(), parentFinalName);
        }
      }
    }
  }

  private void collectSupertypes(Set<ClassChange> superClasses, Set<ClassChange> interfaces) {
    ClassChange superClass = ClassChange.getSuperClassInfo(classInfo);
    if (superClass != null) {
      // superClasses is passed only along the superclass chain. Everything reached through an
      // interface gets null, so no type found that way is taken as a superclass.
      collectTypes(superClass, superClasses, interfaces);
    }
    for (ClassChange intf : ClassChange.getInterfaceInfos(classInfo)) {
      collectTypes(intf, null, interfaces);
    }
  }

  private static void collectTypes(ClassChange type, Set<ClassChange> superClasses, Set<ClassChange> interfaces) {
    if (type != null) {
      if (type.isInterface()) {
        interfaces.add(type);
      } else if (superClasses != null) {
        superClasses.add(type);
        collectTypes(ClassChange.getSuperClassInfo(type), superClasses, interfaces);
      }
      for (ClassChange intf : ClassChange.getInterfaceInfos(type)) {
        collectTypes(intf, null, interfaces);
      }
    }
  }

  private String findRenamedMethod(String methodName, String methodDesc, Set<ClassChange> superClasses) {
    // Returns the renamed descriptor from the first class in iteration order that declares a
    // non-static, non-private method with this name and descriptor, or null if no class does.
    for (ClassChange superClass : superClasses) {
      ResolvedMethod superMethod = superClass.getMethods().findMember(methodName, methodDesc);
      if (superMethod != null && !superMethod.isStatic() && !superMethod.isPrivate()) {
        ClassRemapper superRenaming = new ClassRemapper(superClass.getName(), superClass.getReloadCache());
        return superRenaming.mapMethodDesc(methodDesc);
      }
    }
    return null;
  }

  private void createBridgeMethod(int access, String name, String finalDesc, String originalDesc) {
    log.info("Creating bridge method in {} for {}{} => {}", classInfo.getName(), name, finalDesc, originalDesc);

    // finalDesc is the descriptor the bridge is declared with, and originalDesc is the one it
    // invokes. Both go through markDescriptor before they are used in bytecode.
    String superDesc = ClassRemapper.markDescriptor(originalDesc);
    String desc = ClassRemapper.markDescriptor(finalDesc);

    // register our new bridge as a known method of the class
    classInfo.getMethods().addKey(name, finalDesc);

    // When the class info says interface but the class access flags lack ACC_INTERFACE, the bridge
    // is declared without code and the method returns early.
    if (classInfo.isInterface() && !isInterfaceClass()) {
      // 0x40 = ACC_BRIDGE, 0x1000 = ACC_SYNTHETIC
      int bridgeAccess = Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC;
      MethodVisitor mv = super.visitMethod(access | bridgeAccess, name, desc, null, null);
      mv.visitEnd();
      return;
    }

    // 1024 = ACC_ABSTRACT, 16 = ACC_FINAL
    int bridgeAccess = access & ~Opcodes.ACC_ABSTRACT & ~Opcodes.ACC_FINAL;

    MethodVisitor mv = super.visitMethod(bridgeAccess | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC, name, desc, null, null);

    mv.visitCode();
    ClassReadUtil.readPlain(mv);

    // ALOAD 0 (this)
    mv.visitVarInsn(Opcodes.ALOAD, 0);

    // load arguments, casting where the descriptors differ
    TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(superDesc);
    TypeDescriptor[] designatedArgTypes = TypeDescriptor.getArgumentTypes(desc);
    // Slot 0 holds this, so arguments start at 1. Long and double arguments advance slot by two
    // through getSize.
    int slot = 1;
    for (int slotOfs = 0; slotOfs < argTypes.length; slotOfs++) {
      // Each argument is loaded with the bridge's own type. If the target descriptor expects a
      // different type, LDC pushes that type, the value goes through emitConvertForCast, and then
      // CHECKCAST is applied.
      TypeDescriptor argType = argTypes[slotOfs];
      TypeDescriptor designatedType = designatedArgTypes[slotOfs];
      // 21 = ILOAD
      mv.visitVarInsn(designatedType.getOpcode(Opcodes.ILOAD), slot);
      slot += designatedType.getSize();

      if (!designatedType.equals(argType)) {
        mv.visitLdcInsn(argType);
        CastForwarding.emitConvertForCast(mv);
        // 192 = CHECKCAST
        mv.visitTypeInsn(Opcodes.CHECKCAST, argType.getInternalName());
      }
    }

    ClassReadUtil.readNoDebug(mv);

    String owner = classInfo.getName();
    // Interface owners need INVOKEINTERFACE with the interface flag set. Classes use
    // INVOKEVIRTUAL, so overrides in subclasses still receive the call.
    if (classInfo.isInterface()) {
      // 185 = INVOKEINTERFACE
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, owner, name, superDesc, true);
    } else {
      // 182 = INVOKEVIRTUAL
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, superDesc, false);
    }

    ClassReadUtil.readPlain(mv);

    // cast the return value if the return types differ
    TypeDescriptor superRetType = TypeDescriptor.getReturnType(superDesc);
    TypeDescriptor designatedRetType = TypeDescriptor.getReturnType(desc);
    // The return value is converted the same way as the arguments, but toward the bridge's
    // declared return type.
    if (!superRetType.equals(designatedRetType)) {
      mv.visitLdcInsn(designatedRetType);
      CastForwarding.emitConvertForCast(mv);
      mv.visitTypeInsn(Opcodes.CHECKCAST, designatedRetType.getInternalName());
    }

    // 172 = IRETURN
    mv.visitInsn(designatedRetType.getOpcode(Opcodes.IRETURN));

    // After the loop, slot equals 1 plus the argument sizes. For (IJ)V that is 1+1+2 = 4, so both
    // the stack limit and the locals limit become 6.
    mv.visitMaxs(slot + 2, slot + 2);
    mv.visitEnd();
  }

  private boolean isInterfaceClass() {
    return AccessFlags.hasFlag(classInfo.getAccess(), Opcodes.ACC_INTERFACE);
  }

}
