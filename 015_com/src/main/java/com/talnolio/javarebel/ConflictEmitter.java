package com.talnolio.javarebel;

/**
 * Emits a sequence of bytecode instructions to the given MethodVisitor.
 * This allows both MethodInsnSpec (simple method calls) and ConflictInvokeDynamic
 * (invokedynamic with an optional return value conversion) to be used interchangeably.
 */
public interface ConflictEmitter {
	/**
	 * Appends instructions at the current position in mv; it neither starts nor ends the method.
	 */
	void emit(MethodVisitor mv);
}
