/*
 * Rewrites a method's bytecode as it streams through, letting the inherited remapping emitter map
 * calls. Any call whose mapping throws MethodConflictException is replaced by a site built by
 * InvokeSiteFactory, with the generator creating the stubs. Lambda-creating invokedynamic
 * instructions get their descriptor, handle and types remapped and are registered in the generator
 * config's lambda registry; other invokedynamic instructions are either remapped in place or
 * redirected to a generated static stub. A deque of per-NEW flags, fed by visitTypeInsn and
 * visitInsn and consumed by visitMethodInsn on each <init> call, records whether each pending
 * allocation was duplicated. Every invokedynamic handed to the delegate is wrapped in a FlagStack
 * push and pop.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import java.util.Deque;

class ConflictCallVisitor extends RemappingCodeEmitter {

  private final ConflictMethodGenerator generator;
  private final String methodDesc;
  private final String methodName;
  private int currentLine;
  /**
   * Holds one entry per pending constructor call, pushed on NEW and, in a constructor, once up
   * front. The top entry becomes true when the next instruction visited after the NEW is DUP.
   */
  private final Deque<Boolean> newInitFlags = new CompactDeque<Boolean>();
  /**
   * True only between a NEW and the next instruction that passes through one of the overridden
   * visit methods; the overrides that do nothing else exist to clear it.
   */
  private boolean lastWasNew = false;
  /**
   * Numbers lambda sites in visiting order, the first getting 0 in each visitor.
   */
  private int lambdaCounter;

  public ConflictCallVisitor(int access, String name, String desc, MethodVisitor mv, TypeRemapper remapper, ConflictMethodGenerator conflictMethodGenerator) {

    super(mv, remapper);
    generator = conflictMethodGenerator;
    methodName = name;
    methodDesc = desc;
    // A constructor's own super or this call has no NEW before it, so a false entry is seeded for
    // that <init> call to poll.
    if ("<init>".equals(name)) {
      newInitFlags.addLast(false);
    }
  }
  
    @Override
    public void visitLineNumber(int line, Label start) {
      super.visitLineNumber(line, start);
      this.currentLine = line;
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
      lastWasNew = false;
      if (bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory") &&
              (bsm.getName().equals("metafactory") || bsm.getName().equals("altMetafactory"))) {
        visitLambdaMetafactory(name, desc, bsm, bsmArgs);
      } else {
        visitPlainIndy(name, desc, bsm, bsmArgs);
      }
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
      super.visitTypeInsn(opcode, type);
      if (opcode == Opcodes.NEW) {
        lastWasNew = true;
        newInitFlags.addLast(false);
      } else {
        lastWasNew = false;
      }
    }

    @Override
    public void visitInsn(int opcode) {
      super.visitInsn(opcode);
      // Replaces the entry pushed by the preceding NEW, so NEW, DUP, args, <init> leaves true on
      // top for the matching <init>.
      if (lastWasNew && opcode == Opcodes.DUP) {
        newInitFlags.pollLast();
        newInitFlags.addLast(true);
      }
      lastWasNew = false;
    }

    private void visitLambdaMetafactory(String name, String desc, Handle bsm, Object[] bsmArgs) {
      int lambdaId = lambdaCounter++;
      String refName = name, refDesc = desc;
      // Arguments follow the LambdaMetafactory order: erased functional method type,
      // implementation handle, instantiated method type. Each is unmarked before remapping and
      // marked again afterwards.
      TypeDescriptor refMethodType = VersionRemapper.unmarkType((TypeDescriptor) bsmArgs[0]);
      Handle refMethodHandle = VersionRemapper.unmarkHandle((Handle) bsmArgs[1]);
      Handle newRefMethodHandle = refMethodHandle;
      TypeDescriptor specMethodType = VersionRemapper.unmarkType((TypeDescriptor) bsmArgs[2]);
      VersionRemapper remapper = (VersionRemapper) this.remapper;
      if (remapper != null) {
        remapper.mapMemberOwner(remapper.getClassName(), refName, refDesc);
        // The indy's return type is the functional interface. Comparing it before and after
        // mapping tells whether that interface itself was remapped.
        TypeDescriptor rawRefDesc = TypeDescriptor.getReturnType(desc);
        refDesc = remapper.mapTypeSafely(refDesc);
        TypeDescriptor reloadedRefDesc = TypeDescriptor.getReturnType(refDesc);

        // If the interface maps to another class, a remapper scoped to that class maps the
        // functional method type so it matches the remapped interface.
        if (!rawRefDesc.equals(reloadedRefDesc)) {
          String refClassName = reloadedRefDesc.getInternalName();
          ReloadModule refModule = ModuleRegistry.findModuleByName(refClassName);
          VersionRemapper subRemapper = new VersionRemapper(refClassName, refModule);
          subRemapper.mapMemberOwner(refClassName, name, desc);
          refMethodType = (TypeDescriptor) subRemapper.mapValue(refMethodType);
        }

        try {
          newRefMethodHandle = (Handle) remapper.mapValue(refMethodHandle);
        } catch (MethodConflictException ex) {
          InvokeSite invokeSite = InvokeSiteFactory.createInvokeSite(ex, refMethodHandle.getName(),
              InvokeSiteFactory.toStaticOpcode(refMethodHandle.getTag()), generator, false);
          if (invokeSite instanceof DirectInvokeSite) {
            DirectInvokeSite site = (DirectInvokeSite) invokeSite;
            newRefMethodHandle = new Handle(InvokeSiteFactory.fromInvokeOpcode(site.getOpcode()), site.getOwner(), site.getName(), site.getDesc());
          }
        }

        specMethodType = (TypeDescriptor) remapper.mapValueSafely(specMethodType);

        // The new values overwrite the caller's bsmArgs array, which is what gets forwarded below.
        desc = VersionRemapper.markDescriptor(refDesc);
        bsmArgs[0] = VersionRemapper.markType(refMethodType);
        bsmArgs[1] = VersionRemapper.markHandle(newRefMethodHandle);
        bsmArgs[2] = VersionRemapper.markType(specMethodType);
      }

      // Registration records both the original and the remapped handle, plus currentLine, which
      // stays 0 if no line number was visited yet.
      LambdaMarkers lambdaMarkers = LambdaHelper2.extractMarkersAndBridges(bsm, bsmArgs);

      generator.getConfig().getLambdaRegistry().registerLambda(lambdaId, methodName, methodDesc,
          currentLine, refName, refDesc, refMethodType, refMethodHandle, newRefMethodHandle, specMethodType,
          lambdaMarkers.markerInterfaces, lambdaMarkers.bridges);

      // enter lambda method
      FlagStack.pushTrue();
      // pop2 runs in finally so the per-thread flag stack stays balanced even if the delegate
      // throws.
      try {
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
      } finally {
        FlagStack.pop2();
      }
    }

    private void visitPlainIndy(String name, String desc, Handle bsm, Object[] bsmArgs) {
      VersionRemapper remapper = (VersionRemapper) this.remapper;
      if (remapper != null) {
        VersionRemapper ref = remapper;
        String origBSMDesc = bsm.getOwner();
        // The expected call-site type as seen by this class's own remapper, compared below with
        // the type seen from the bootstrap owner's side.
        String origRemappedExpectedDesc = remapper.mapTypeSafely(desc);
        String actualBSMDesc = remapper.mapClassName(origBSMDesc);
        String remappedExpectedDesc = origRemappedExpectedDesc;

        // The bootstrap method's owner was remapped, so a remapper scoped to that owner recomputes
        // the type it would expect.
        if (!origBSMDesc.equals(actualBSMDesc)) {
          ReloadModule refModule = ModuleRegistry.findModuleByName(actualBSMDesc);
          ref = new VersionRemapper(actualBSMDesc, refModule);
          ref.mapMemberOwner(actualBSMDesc, name, desc);
          remappedExpectedDesc = ref.mapTypeSafely(desc);
        }

        // When the two views disagree, the indy is replaced by an invokestatic of a stub generated
        // in this class with the original remapped descriptor, and nothing reaches super.
        if (!remappedExpectedDesc.equals(origRemappedExpectedDesc)) {
          InvokeSite invokeSite = InvokeSiteFactory.createIndySite(generator, name, bsm, bsmArgs, origRemappedExpectedDesc, remappedExpectedDesc);
          invokeSite.emit(mv);
          return;
        } else {
          // Otherwise the bootstrap handle and every static argument are mapped by whichever
          // remapper was chosen and then marked, again overwriting the caller's array.
          bsm = VersionRemapper.markHandle((Handle) ref.mapValue(bsm));
          for (int i = 0, l = bsmArgs.length; i < l; i++) {
            bsmArgs[i] = VersionRemapper.markValue(ref.mapValue(bsmArgs[i]));
          }
        }
      }

      FlagStack.pushTrue();
      try {
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
      } finally {
        FlagStack.pop2();
      }
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      lastWasNew = false;

      // special-case for early dup ctor calls: we have a dup coming,
      // let's lookup the caller if it's <init> then we pretend that
      // the frame on the stack is not duplicated.
      boolean skipAfterCall = false;
      if ("<init>".equals(name)) {
        // An empty deque, meaning an <init> call with no tracked NEW, counts as duplicated.
        // Polling here keeps the deque in step even when no conflict occurs.
        skipAfterCall = newInitFlags.isEmpty() || newInitFlags.pollLast();
      }
      try {
        super.visitMethodInsn(opcode, owner, name, desc, itf);
      } catch (MethodConflictException ex) {
        InvokeSite invokeSite = InvokeSiteFactory.createInvokeSite(ex, name, opcode, generator, true);
        // Null means the resolved owner is java/lang/Object. The call is then emitted unchanged
        // except for the remapped descriptor, under a pushed flag as on the indy paths.
        if (invokeSite == null) {
          FlagStack.pushTrue();
          try {
            mv.visitMethodInsn(opcode, owner, name, ex.getRemappedDesc(), itf);
          } finally {
            FlagStack.pop2();
          }
        } else {
          invokeSite.emit(mv);

          // In this mode the stub returns Object[] (see InvokeSiteFactory). Each element is loaded
          // back onto the stack below the array, and the original call is then made on the
          // call-site owner.
          if (ReloadControl.isActive()) {
            // If reloading is active we need to generate a method that boxes arguments
            // and calls proper LibraryStubs or ReloadedStubs
            TypeDescriptor[] typeArgs = TypeDescriptor.getArgumentTypes(desc);
            // Each iteration does DUP on the array, pushes index i, does AALOAD, converts the
            // value, then moves it beneath the array; for (int, String) the stack goes from [arr]
            // to [int, String, arr].
            for (int i = 0; i < typeArgs.length; i++) {
              TypeDescriptor type = typeArgs[i];
              mv.visitInsn(Opcodes.DUP);
              mv.visitIntInsn(Opcodes.BIPUSH, i);
              mv.visitInsn(Opcodes.AALOAD);

              // A one-character descriptor is a primitive type, which PrimitiveType unboxes.
              if (type.getDescriptor().length() == 1) {
                PrimitiveType pType = PrimitiveType.valueOf(type.getDescriptor());
                pType.emitUnboxing(mv);
                if (pType.getStackSize() == 1) {
                  mv.visitInsn(Opcodes.SWAP);
                } else {
                  // long and double take two slots, so SWAP cannot move them. DUP2_X1 copies the
                  // value below the array, and POP2 drops the copy left on top.
                  mv.visitInsn(Opcodes.DUP2_X1);
                  mv.visitInsn(Opcodes.POP2);
                }
              } else {
                // unbox type argument
                ReflectionCallRewriter.emitTagWithType(mv, type.getInternalName());
                mv.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
                mv.visitInsn(Opcodes.SWAP);
              }

            }
            // Drops the array, leaving the arguments in order for the call.
            mv.visitInsn(Opcodes.POP);
            mv.visitMethodInsn(opcode, ex.getCallSiteOwner(), name, desc, itf);
          } else if ("<init>".equals(name)) {
            // The constructor stub returns the new object. When the allocation was duplicated,
            // SWAP POP SWAP POP removes the two entries beneath that result and keeps it: [x, y,
            // obj] becomes [obj].
            if (skipAfterCall) {
              mv.visitInsn(Opcodes.SWAP);
              mv.visitInsn(Opcodes.POP);
              mv.visitInsn(Opcodes.SWAP);
              mv.visitInsn(Opcodes.POP);
            } else {
              // Otherwise the top two entries, the result among them, are popped.
              mv.visitInsn(Opcodes.POP);
              mv.visitInsn(Opcodes.POP);
            }
          }
        }
      }
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
      super.visitFieldInsn(opcode, owner, name, desc);
      lastWasNew = false;
    }

    @Override
    public void visitLdcInsn(Object cst) {
      super.visitLdcInsn(cst);
      lastWasNew = false;
    }

    @Override
    public void visitMultiANewArrayInsn(String name, int access) {
      super.visitMultiANewArrayInsn(name, access);
      lastWasNew = false;
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
      super.visitJumpInsn(opcode, label);
      lastWasNew = false;
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
      super.visitIntInsn(opcode, operand);
      lastWasNew = false;
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
      super.visitVarInsn(opcode, var);
      lastWasNew = false;
    }

}
