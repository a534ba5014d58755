package com.talnolio.jrebel.ide.common;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton access point to the IDE-specific implementation.
 */
public abstract class IdeInstance {


  private final IdeStorage storage;

  protected static volatile IdeInstance instance;


  protected IdeInstance(@NotNull final IdeStorage storage) {
    this.storage = storage;
    }

  @NotNull
  public static synchronized IdeInstance getInstance() {
    // Fails fast until setInstance has run, so callers never receive null.
    if (instance == null) {
      throw new IllegalStateException("IdeInstance not initialized");
    }
    return instance;
  }

  /**
   * Once the implementation is done it should use this method to register itself to static variable.
   */
  public static synchronized void setInstance(@NotNull final IdeInstance newInstance) {
    // A later call replaces the registered instance. The field is volatile, so all threads see the
    // new value.
    instance = newInstance;
  }

  /**
   * Get access to key/value storage.
   *
   * @return access to key/value storage.
   */
  @NotNull
  public final IdeStorage storage() {
    return this.storage;
  }

  /**
   * Get a list of modules available in the IDE project.
   *
   * @return list of modules
   */
  public abstract List<IdeModule> getModules();
}
