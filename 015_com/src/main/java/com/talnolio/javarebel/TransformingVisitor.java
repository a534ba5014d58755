package com.talnolio.javarebel;

/**
 * A strategy's main class visitor that can tell, after the class went through it, whether it
 * changed anything (read by BaseTransformStrategy.isEnabled and TransformStatsVisitor).
 */
public interface TransformingVisitor {
  boolean hasTransformations();
}
