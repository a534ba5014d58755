package com.talnolio.javarebel;

import java.util.List;

/**
 * Receives the instruction blocks recorded by {@link MethodBodyScanner} for a
 * constructor, together with the constructor's max stack and max locals.
 */
public interface ScanResultListener {
    /**
     * Called at most once, from visitEnd. It is not called for a constructor that delegates to
     * this(...).
     */
    void onScanComplete(List<ReloadTargetInfo> blocks, int maxStack, int maxLocals);
}
