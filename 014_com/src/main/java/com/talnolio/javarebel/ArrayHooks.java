/*
 * Pairs each static method of the class named by ClassNameConstants.arrayRedirectorName with three
 * members: a name constant, a JVM method descriptor built from ClassNameConstants pieces, and an
 * emit method that writes an INVOKESTATIC (opcode 184) to that method into an ASM MethodVisitor.
 * An emit method adds only the call itself. The caller must already have pushed the arguments in
 * descriptor order, and the call pops them and pushes the result unless the descriptor ends in V.
 * The name and descriptor must match a static method on the target exactly, or the JVM fails to
 * link the call with NoSuchMethodError. None of these methods keep state.
 */
package com.talnolio.javarebel;

public class ArrayHooks
{
    public static final String initName = "init";

    public static final String initDesc = "()V";

    public static void emitInit(MethodVisitor mv)
    {
        // The final false marks the owner as a class rather than an interface, which INVOKESTATIC
        // needs in order to link.
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, initName, initDesc, false);
    }

    public static final String collectName = "collect";

    public static final String collectDesc = "()V";

    public static void emitCollect(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, collectName, collectDesc, false);
    }

    public static final String arrayOriginalName = "arrayOriginal";

    /**
     * Takes one array of the objectDescriptor type and returns an array of that type; the leading
     * '[' is what turns each side into an array.
     */
    public static final String arrayOriginalDesc = "([" + ClassNameConstants.objectDescriptor + ")[" + ClassNameConstants.objectDescriptor + "";

    public static void emitArrayOriginal(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arrayOriginalName, arrayOriginalDesc, false);
    }

    public static final String arrayZeroCopyName = "arrayZeroCopy";

    /**
     * Two arguments, the array and then a value of the moduleDescriptor type, so the array must
     * sit beneath that value on the stack.
     */
    public static final String arrayZeroCopyDesc = "([" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.moduleDescriptor + ")[" + ClassNameConstants.objectDescriptor + "";

    public static void emitArrayZeroCopy(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arrayZeroCopyName, arrayZeroCopyDesc, false);
    }

    public static final String arrayLoadName = "arrayLoad";

    /**
     * Expects the array and then the int index, and pushes one element: the same stack shape as
     * the JVM AALOAD instruction.
     */
    public static final String arrayLoadDesc = "([" + ClassNameConstants.objectDescriptor + "I)" + ClassNameConstants.objectDescriptor + "";

    public static void emitArrayLoad(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arrayLoadName, arrayLoadDesc, false);
    }

    public static final String arrayOriginalLoadName = "arrayOriginalLoad";

    /**
     * Same descriptor as arrayLoadDesc, so only the method name tells the two calls apart.
     */
    public static final String arrayOriginalLoadDesc = "([" + ClassNameConstants.objectDescriptor + "I)" + ClassNameConstants.objectDescriptor + "";

    public static void emitArrayOriginalLoad(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arrayOriginalLoadName, arrayOriginalLoadDesc, false);
    }

    public static final String arraySetName = "arraySet";

    /**
     * Unlike arrayStoreDesc, the first parameter is the plain objectDescriptor type rather than an
     * array of it, so the verifier does not require that slot to hold a reference array.
     */
    public static final String arraySetDesc = "(" + ClassNameConstants.objectDescriptor + "I" + ClassNameConstants.objectDescriptor + ")V";

    public static void emitArraySet(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arraySetName, arraySetDesc, false);
    }

    public static final String arrayStoreName = "arrayStore";

    /**
     * Stack order is array, int index, value, with no result: the same shape as AASTORE.
     */
    public static final String arrayStoreDesc = "([" + ClassNameConstants.objectDescriptor + "I" + ClassNameConstants.objectDescriptor + ")V";

    public static void emitArrayStore(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arrayStoreName, arrayStoreDesc, false);
    }

    public static final String arrayOriginalStoreName = "arrayOriginalStore";

    /**
     * Identical descriptor to arrayStoreDesc; the two differ only by method name.
     */
    public static final String arrayOriginalStoreDesc = "([" + ClassNameConstants.objectDescriptor + "I" + ClassNameConstants.objectDescriptor + ")V";

    public static void emitArrayOriginalStore(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arrayOriginalStoreName, arrayOriginalStoreDesc, false);
    }

    public static final String arrayLengthName = "arrayLength";

    /**
     * Takes the array and pushes an int, the same shape as ARRAYLENGTH.
     */
    public static final String arrayLengthDesc = "([" + ClassNameConstants.objectDescriptor + ")I";

    public static void emitArrayLength(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arrayLengthName, arrayLengthDesc, false);
    }

    public static final String arraycopyName = "arraycopy";

    /**
     * Source, source position, destination, destination position, length: the same parameter shape
     * as System.arraycopy.
     */
    public static final String arraycopyDesc = "(" + ClassNameConstants.objectDescriptor + "I" + ClassNameConstants.objectDescriptor + "II)V";

    public static void emitArraycopy(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, arraycopyName, arraycopyDesc, false);
    }

    public static final String trueEqualsName = "trueEquals";

    /**
     * Two arrays in, boolean out, and the boolean arrives on the stack as an int 0 or 1.
     */
    public static final String trueEqualsDesc = "([" + ClassNameConstants.objectDescriptor + "[" + ClassNameConstants.objectDescriptor + ")Z";

    public static void emitTrueEquals(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, trueEqualsName, trueEqualsDesc, false);
    }

    public static final String cloneArrayName = "cloneArray";

    /**
     * Takes and returns a single objectDescriptor value, not an array type, so a CHECKCAST is
     * needed before the result can be used as a specific array type.
     */
    public static final String cloneArrayDesc = "(" + ClassNameConstants.objectDescriptor + ")" + ClassNameConstants.objectDescriptor + "";

    public static void emitCloneArray(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, ClassNameConstants.arrayRedirectorName, cloneArrayName, cloneArrayDesc, false);
    }
}
