/*
 * Holds one invoke instruction's opcode, owner, name, descriptor and interface flag, as produced
 * by CallSiteRewriter; emit writes it out as a single method instruction.
 */
package com.talnolio.javarebel;

public class RewrittenCall {
	/**
	 * All fields are final and set only by the constructor.
	 */
	final int opcode;
	final String owner;
	final String name;
	final String descriptor;
	final boolean interfaceCall;
	public RewrittenCall(int opcode, String owner, String name, String descriptor, boolean interfaceCall) {
		this.opcode = opcode;
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
		this.interfaceCall = interfaceCall;
	}
	
	public int getOpcode() {
		return opcode;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescriptor() {
		return descriptor;
	}
	
	public boolean isInterfaceCall() {
		return interfaceCall;
	}

	public void emit(MethodVisitor mg) {
		mg.visitMethodInsn(opcode, owner, name, descriptor, interfaceCall);
	}
}
