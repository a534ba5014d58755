/*
 * Dump stages; the lowercased name of each becomes a dump subdirectory.
 */
package com.talnolio.javarebel;

public enum ClassDumpStage {
    ORIGINAL,
    INSTRUMENTED,
    HOTSWAPPED
}
