package com.talnolio.javarebel;

/**
 * Abstract instruction emitter.
 */
public interface EmitOp {

    /**
     * Emit this instruction.
     * @param methodEmitter target method emitter
     */
    void emit(MethodVisitor methodEmitter);
}
