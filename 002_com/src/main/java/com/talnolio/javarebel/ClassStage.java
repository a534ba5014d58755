/*
 * Stages of class bytes; lower-cased, each name becomes a ClassDumper dump subdirectory.
 */
package com.talnolio.javarebel;

public enum ClassStage {
  ORIGINAL,
  INSTRUMENTED,
  HOTSWAPPED
}
