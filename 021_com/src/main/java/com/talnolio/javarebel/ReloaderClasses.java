package com.talnolio.javarebel;

/**
 * Internal names of the per-loader runtime that a patched class loader holds in its bcl field
 * (RebelRuntime) and of the interface the loader then implements (RebelRuntimeHost). Named, not
 * loaded, so that the installers that write the patched loaders run without the agent core.
 */
public interface ReloaderClasses {
  String RELOADER = "com/talnolio/javarebel/RebelRuntime";
  String RUNTIME_HOST = "com/talnolio/javarebel/RebelRuntimeHost";
  /** Descriptor of getRebelRuntime(). */
  String RELOADER_CLASS = "()L" + RELOADER + ";";
}
