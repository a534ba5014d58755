/*
 * Supplies a transformer stage that puts a RebelClassAdapter in front of the given visitor.
 */
package com.talnolio.javarebel;

final class ChainStageFactory implements TransformerFactory {
  @Override
  public ClassVisitor wrap(ClassVisitor last) {
    return new RebelClassAdapter(last);
  }
}
