/*
 * Builds the nested visitor chain for one class, identified by its dotted name. For package-info
 * classes it returns only a PackageInfoTransformer in front of next. For other classes the nesting
 * runs, outermost first: ContextualVisitor, StateVisitor, FinalVisitor, SafeFrameVisitor,
 * AdapterVisitor, an optional StaticInitRewriter, InstrumentingVisitor, then next. StateVisitor
 * and InstrumentingVisitor receive the same ClassMetadata instance.
 */
package com.talnolio.javarebel;

class ClassTransformerBuilder implements ClassVisitorBuilder {

  private final String className;
  private final ClassLoaderState context;

  private final TransformerContext handler;

  ClassTransformerBuilder(ClassLoaderState context, String className, TransformerContext handler) {
    this.context = context;
    this.className = className;
    this.handler = handler;
  }

  @Override
  public ClassVisitor build(ClassVisitor next) {
    // Converts the name to slash-separated form, e.g. com.a.B becomes com/a/B. The package-info
    // check and the instrumenting visitors use this form.
    String normName = className.replace('.', '/');

    if (normName.endsWith("package-info")) return new PackageInfoTransformer(this, next);

    ClassMetadata metadata = new ClassMetadata();

    ClassVisitor nextVisitor = next;

    // LocalSlotCounter sits directly in front of next only when bytecode checking is off.
    if (!FeatureFlags.isCheckBytecode()) {
      nextVisitor = new LocalSlotCounter(next);
    }
    
    ClassAdapter adapter = new InstrumentingVisitor(nextVisitor, normName, handler, metadata, ol.isPollingRequired());

    if (ol.isClassRedefinitionEnabled() && !ClassRedefiner.isActive()) {
      adapter = new StaticInitRewriter(adapter, normName);
    }

    // Wrap the instrumenting visitor in the remaining visitor chain
    AdapterVisitor adapterVisitor = new AdapterVisitor(adapter);

    SafeFrameVisitor safeFrame = new SafeFrameVisitor(adapterVisitor);

    FinalVisitor finalVisitor = new FinalVisitor(safeFrame);

    StateVisitor stateVisitor = new StateVisitor(metadata, finalVisitor);

    return new ContextualVisitor(stateVisitor, context);
  }

}
