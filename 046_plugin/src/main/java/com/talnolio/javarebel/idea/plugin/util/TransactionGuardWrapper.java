/*
 * Submits a runnable through the platform TransactionGuard when that class exists at runtime, and
 * otherwise runs it directly. The class is looked up by name once, when this class loads. Each
 * runWithTransaction call picks its path from that cached result.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededFor;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import javax.annotation.Nullable;

import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class TransactionGuardWrapper {

    private static final Log log = Log.getInstance(TransactionGuardWrapper.class);

    @Nullable
    private static final Class<?> TRANSACTION_GUARD_CLASS = findTransactionGuardClass();

    @NeededFor(versions = TestedIntelliJVersions.IJ_2016_1, comment = "added in 2016.2")
    private static Class<?> findTransactionGuardClass() {
        Class<?> transactionGuard;
        try {
            transactionGuard = Class.forName("com.intellij.openapi.application.TransactionGuard");
        } catch (ClassNotFoundException ex) {
            log.warn("Can't detect com.intellij.openapi.application.TransactionGuard");
            return null;
        }

        return transactionGuard;
    }

    public static void runWithTransaction(Runnable r) {
        if (TRANSACTION_GUARD_CLASS == null) {
            // The fallback runs the task synchronously on the calling thread.
            r.run();
            return;
        }

        try {
            Object instance = TRANSACTION_GUARD_CLASS.getMethod("getInstance").invoke(null);
            // Both methods are reached reflectively; the task is queued for later with a fresh
            // Disposable rather than run now.
            TRANSACTION_GUARD_CLASS.getMethod("submitTransactionLater", Disposable.class, Runnable.class)
            .invoke(instance, Disposer.newDisposable(), r);
        } catch (Exception ex) {
            // If reflection fails the task is not run at all; only a warning is logged.
            log.warn("Can't make call to TransactionGuard", ex);
        }
    }
}
