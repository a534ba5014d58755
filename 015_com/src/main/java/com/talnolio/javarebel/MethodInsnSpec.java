package com.talnolio.javarebel;

/**
 * Contains the fields of a method call instruction.
 * Implements {@link ConflictEmitter} for standard method call conflicts.
 */
public class MethodInsnSpec implements ConflictEmitter {
	/**
	 * CallRewritingVisitor reads these fields back to build a method handle, so they must describe
	 * a callable method.
	 */
	final int opcode;
	final String owner, name, descriptor;
	final boolean interfaceFlag;

	/**
	 * Initializer.
	 *
	 * @param opcode the opcode for the instruction
	 * @param owner internal name of the class to which the method belongs
	 * @param name the name of the method being invoked
	 * @param descriptor the internal method descriptor
	 * @param interfaceFlag whether the method is a member of an interface
	 */
	public MethodInsnSpec(int opcode, String owner, String name, String descriptor, boolean interfaceFlag) {
		this.opcode = opcode;
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
		this.interfaceFlag = interfaceFlag;
	}

	/**
	 * @return the opcode for the instruction
	 */
	public int getOpcode() {
		return opcode;
	}

	/**
	 * @return internal name of the class to which the method belongs
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return the name of the method being invoked.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the internal method descriptor.
	 */
	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * @return whether the owner is an interface.
	 */
	public boolean getInterfaceFlag() {
		return interfaceFlag;
	}


	@Override
	public void emit(MethodVisitor mv) {
		// Writes exactly one method call instruction.
		mv.visitMethodInsn(opcode, owner, name, descriptor, interfaceFlag);
	}
}
