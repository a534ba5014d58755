/*
 * Instruments classes under sun/invoke/util by building a chain inner to outer: frame buffering,
 * proxy preparation, frame data, the dynamic-invoke handler, a reader adapter and a wrapping
 * adapter. skipFrames receives the verySmall retry flag.
 */
package com.talnolio.javarebel;

class InvokeDynamicStrategy extends InstrumentationStrategy {
  private final boolean skipFrames;
  InvokeDynamicStrategy(String name, String descriptor, ClassLoader loader, byte[] classBytes,
      boolean skipFrames) {
    super(name, descriptor, loader, classBytes);
    this.skipFrames = skipFrames;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor last) {
    // The handler is also given to the wrapping adapter; the name dyninvoke only labels the
    // transform timer.
    FrameBufferingClassVisitor buffering = new FrameBufferingClassVisitor(last);
    ProxyPreparingVisitor preparing = new ProxyPreparingVisitor(buffering);
    FrameDataVisitor frameData = new FrameDataVisitor(preparing);
    DynamicInvokeHandler handler = new DynamicInvokeHandler(frameData, descriptor, loader, skipFrames);

    ReaderAdapter adapter = new ReaderAdapter(handler);

    WrappingClassAdapter wrapping = new WrappingClassAdapter(adapter, descriptor, loader, handler);

    return new NamedVisitor(wrapping, "dyninvoke");
  }

  public static boolean isSunInvokeUtil(String internalName) {
    return internalName.startsWith("sun/invoke/util");
  }
}
