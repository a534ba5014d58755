/*
 * Buffers a method while adjusting enum switch maps. Each ordinal() result is raised by one, and
 * each values() call is followed by a registration call. The int array sized from that values
 * array gets one extra slot, with slot 0 set to -1. At visitEnd the adjusted code goes to the
 * delegate, and for redefinable sources a label-copied version is also emitted as
 * _jr$$rebel_clinit.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;

public class EnumSwitchMapTransformer extends CodeBlock {

	/**
	 * Set after a values() call and cleared once the sized int array is created.
	 */
	private boolean inValuesCall = false;
	private boolean sawArrayLength = false;
	private final MethodVisitor delegateVisitor;
	private final String enumInternalName;
	private AbstractClassInfo sourceMethod;

	public EnumSwitchMapTransformer(AbstractClassInfo sourceMethod, MethodVisitor writer, int access, String name, String descriptor) {
		super(Opcodes.ASM5, access, name, descriptor, null, null);
		this.sourceMethod = sourceMethod;
		this.delegateVisitor = writer;
		this.enumInternalName = sourceMethod.getClassName();
	}

	@Override
	public void visitIntInsn(int opcode, int operand) {
		// grow the new int array by one and mark slot 0 with -1
		boolean replacePushByte = inValuesCall && sawArrayLength && opcode == Opcodes.NEWARRAY && operand == Opcodes.T_INT;
		if (replacePushByte) {
			super.visitInsn(Opcodes.ICONST_1);
			super.visitInsn(Opcodes.IADD);
		}

		super.visitIntInsn(opcode, operand);

		if (replacePushByte) {
			super.visitInsn(Opcodes.DUP);
			super.visitInsn(Opcodes.ICONST_0);
			super.visitInsn(Opcodes.ICONST_M1);
			super.visitInsn(Opcodes.IASTORE);
			inValuesCall = false;
			sawArrayLength = false;
		}
	}

	@Override
	public void visitInsn(int opcode) {
		super.visitInsn(opcode);
		if (inValuesCall && opcode == Opcodes.ARRAYLENGTH) sawArrayLength = true;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itfc) {
		super.visitMethodInsn(opcode, owner, name, desc, itfc);
		if (name.equals("ordinal") && desc.equals("()I")) {
			super.visitInsn(Opcodes.ICONST_1);
			super.visitInsn(Opcodes.IADD);
		} else if (name.equals("values") && desc.startsWith("()[")) {
			// Pushes the enum class, the call's owner class and null before the registration call,
			// then arms the values() state.
			super.visitLdcInsn(TypeDescriptor.getObjectType(enumInternalName));
			super.visitLdcInsn(TypeDescriptor.getObjectType(owner));
			super.visitInsn(Opcodes.ACONST_NULL);
			ClinitForwarding.emitRegisterSwitchClass(this);
			inValuesCall = true;
		} else if (inValuesCall && name.equals("arrayLength") && owner.equals(KnownNames.ARRAY_FACADE_INTERNAL)) {
			sawArrayLength = true;
		}
	}

	@Override
	public void visitEnd() {
		super.visitEnd();
		accept(delegateVisitor);
		// The rewrite needs the full buffered instruction list, so it runs only after the delegate
		// has received the code.
		if (sourceMethod.isRedefinableFlag()) {
			rewriteSwitchMaps();
		}
	}

	private void rewriteSwitchMaps() {
		CodeBlock wrapper = new EnumSwitchMapMethodNode(this, Opcodes.ASM5, access, name, desc, signature, exceptions.toArray(new String[0]));
		// Try/catch blocks are added first, with their labels mapped through the wrapper's
		// fresh-label map.
		for (TryCatchBlock tcn: tryCatchBlocks) {
			wrapper.visitTryCatchBlock(
					tcn.start.getLabel(),
					tcn.end.getLabel(),
					tcn.handler == null ? null : tcn.handler.getLabel(),
					tcn.type);
		}
		wrapper.visitCode();
		instructions.accept(wrapper);
		wrapper.visitMaxs(maxStack, maxLocals);
		wrapper.visitEnd();
		// Replace stores into $SwitchMap$ arrays with a switch map initialization call
		ListIterator<Instruction> it = wrapper.instructions.iterator();
		while (it.hasNext()) {
			Instruction node = it.next();
			if (node.getOpcode() == Opcodes.PUTSTATIC) {
				FieldInsn finst = (FieldInsn) node;
				if (finst.desc.equals("[I") && finst.name.contains("$SwitchMap$")) {
					// Removes the store, leaving the array on the stack, then pushes the enum
					// class and field name and inserts the first instruction emitted by
					// emitUpdateSwitchMap.
					it.remove();
					it.add(new LdcInsn(TypeDescriptor.getObjectType(this.enumInternalName)));
					it.add(new LdcInsn(finst.name));
					CodeBlock mv2 = new CodeBlock();
					ClinitForwarding.emitUpdateSwitchMap(mv2);
					it.add(mv2.instructions.getFirst());
				}
			}
		}
		// Emit the rewritten code as the synthetic _jr$$rebel_clinit method.
		MethodVisitor dst = sourceMethod.getClassWriterTarget().visitMethod(Opcodes.ACC_PUBLIC|Opcodes.ACC_STATIC|Opcodes.ACC_SYNTHETIC, "_jr$$rebel_clinit", "()V", null, null);
		wrapper.accept(dst);
	}

}
