/*
 * Stages at which ClassDumper can dump class bytes; the lowercased name becomes a directory.
 */
package com.talnolio.javarebel;

public enum DumpStage {
    ORIGINAL, INSTRUMENTED, HOTSWAPPED
}
