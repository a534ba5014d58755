package com.talnolio.javarebel;

final class ChainStageFactory implements TransformerFactory {
  @Override
  public ClassBuilder wrap(ClassBuilder last) {
    return new RebelClassAdapter(last);
  }
}
