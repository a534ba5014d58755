package com.talnolio.javarebel;

// Keeps the last class replacement reported to it
final class TransformerContext implements RebelRuntimeListenerApi {

  private final ClassLoaderState context;

  ClassFileEntry delegate;

  /**
   * Private constructor, so instances are made only from inside this class.
   */
  private TransformerContext(ClassLoaderState context) {
    this.context = context;
  }

  @Override
  public String getLocatorClassName() {
    return context.getLocatorClassName();
  }

  @Override
  public ClassLoader getClassLoader() {
    return context.getClassLoader();
  }

  @Override
  public void notifyClassReplaced(DescriptorMap oldState, DescriptorMap newState, boolean tag) {
    // Each notification overwrites the previous one. Note that ClassFileEntry receives the new state
    // before the old one.
    delegate = new ClassFileEntry(this, newState, oldState, tag);
  }
}
