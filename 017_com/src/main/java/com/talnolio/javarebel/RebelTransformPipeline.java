/*
 * Wraps the caller's visitor in a fixed stack of decorators and returns the outermost one. Events
 * therefore pass through the wrappers in reverse order of creation and reach the given visitor
 * last. Three of the wrappers are added only when a setting or a ClassRedefiner capability check
 * calls for them.
 */
package com.talnolio.javarebel;

/**
 *  Builds the chain of class visitors that a class is passed through.
 */

class RebelTransformPipeline implements ClassVisitorBuilder {

  private final ClassInfoAccess context;
  private final String className;
  private final boolean reloadEnabled;
  private final ManagedClass rebelContext;

  RebelTransformPipeline(ManagedClass rebelContext, ClassInfoAccess context, String className, boolean reloadEnabled) {
    this.rebelContext = rebelContext;
    this.context = context;
    this.className = className;
    this.reloadEnabled = reloadEnabled;
  }

  public me build(me visitor) {
    if (!ol.isCheckBytecode()) {
      visitor = new LocalSlotCounter(visitor);
    }
    if (!ClassRedefiner.isReloadSupported()) {
      visitor = new ReloadClassVisitor(visitor, context);
    }
    TransformVisitor transformer = new TransformVisitor(visitor, className, context, reloadEnabled);
    // From here on the chain is typed mc. The reload flag reaches only TransformVisitor, while
    // rebelContext supplies loaderState here and classInfo to EnumFieldCopier.
    mc adapter = new ContextualVisitor(transformer, rebelContext.loaderState);
    if (!ClassRedefiner.isStaticInitSupported()) {
      adapter = new StaticInitRewriter(adapter, className);
    }
    EnumFieldCopier copier = new EnumFieldCopier(adapter, rebelContext.classInfo);
    AdapterVisitor adapterVisitor = new AdapterVisitor(copier);
    SafeFrameVisitor frameVisitor = new SafeFrameVisitor(adapterVisitor);
    return new FinalVisitor(frameVisitor);
  }
}
