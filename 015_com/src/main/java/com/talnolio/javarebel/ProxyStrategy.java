/*
 * Instruments reloadable classes that have a class filter. wrap builds a descriptor from the bytes
 * and module group, adds the reload visitor next to the writer, then frame buffering, proxy
 * preparation, frame data, a ProxyClassHandler, a reader adapter, call redirection and a wrapping
 * adapter.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

class ProxyStrategy extends InstrumentationStrategy {
  private final boolean forceRecompute;

  ProxyStrategy(String name, String descriptor, ClassLoader loader, byte[] classBytes,
      boolean forceRecompute) {
    super(name, descriptor, loader, classBytes);
    this.forceRecompute = forceRecompute;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor last) {
    // The same descriptor feeds the reload visitor and the handler; forceRecompute is true when
    // the class filter matches the class name.
    ClassDescriptor frames = DescriptorFactory.create(name, classBytes, ModuleRegistry.getModuleGroup(loader));
    ClassVisitor cv = ClassTransformer2.wrapWithReloadVisitor(last, name, loader, frames);

    FrameBufferingClassVisitor buffering = new FrameBufferingClassVisitor(cv);

    ProxyPreparingVisitor preparing = new ProxyPreparingVisitor(buffering);

    FrameDataVisitor frameData = new FrameDataVisitor(preparing);

    ProxyClassHandler handler = new ProxyClassHandler(frameData, descriptor, name, loader, frames, forceRecompute);

    ReaderAdapter adapter = new ReaderAdapter(handler);

    RedirectingClassVisitor redirects = new RedirectingClassVisitor(adapter);

    WrappingClassAdapter wrapping = new WrappingClassAdapter(redirects, descriptor, loader, handler);

    return new NamedVisitor(wrapping, "dynamicProxy");
  }
}
