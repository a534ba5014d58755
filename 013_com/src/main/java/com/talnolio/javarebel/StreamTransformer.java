/*
 * Rewrites class bytes given as an array, offset and size; transform may throw
 * ClassPatchException.
 */
package com.talnolio.javarebel;

public interface StreamTransformer {
    void init(boolean recompile, KeyParameters keyParameters);

    int getBufferSize();

    int getTotalSize();
    
    /**
     * Transform byte code
     */
    byte[] transform(byte[] bytes, int offset, int _byteCodeSize) throws ClassPatchException;
}
