/*
 * Base class for transform strategies. Subclasses build their visitor chain in wrap and usually
 * start from wrapBase, which puts PreprocessingVisitor nearest the given writer and
 * PostprocessingVisitor outermost.
 */
package com.talnolio.javarebel;

public abstract class BaseTransformStrategy {
  protected final String name;
  protected final TypeCache context;

  private boolean bridgesEnabled = false;

  BaseTransformStrategy(String name, TypeCache context) {
    this.name = name;
    this.context = context;
  }

  abstract ClassVisitor wrap(ClassVisitor writer);

  ClassVisitor wrapBase(ClassVisitor cw) {
    DelegatingClassVisitor writeProcessor = new PreprocessingVisitor(cw);
    // The bridge visitors join the chain only if enableBridges was called before this wrap; the
    // flag is never cleared.
    if (bridgesEnabled) {
      BridgeVisitor bridgeVisitor = new BridgeVisitor(writeProcessor, name, TransformSettings.getBridgeConfig());
      writeProcessor = new BridgeFinishingVisitor(bridgeVisitor);
    }
    return new PostprocessingVisitor(writeProcessor);
  }

  public boolean isEnabled() {
    return true;
  }

  public void enableBridges() {
    bridgesEnabled = true;
  }
}
