/*
 * Decorates a Guice scope so each provider it returns is a ProviderWrapper that registers itself
 * with GuiceComponentReloader when constructed. On reload the reloader calls reset to drop a held
 * singleton, or re-injects members into the instance from get. It uses isInitialized to know
 * whether an instance was produced.
 */
package com.google.inject;

import java.lang.reflect.Constructor;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Wrapper for Guice Singleton scope.
 */
public final class SingletonScopeWrapper implements Scope {

  private final Scope target;

  private SingletonScopeWrapper(Scope target) {
    this.target = target;
  }

  public <T> Provider<T> scope(Key<T> key, Provider<T> creator) {
    return new ProviderWrapper<T>(key, target.scope(key, creator));
  }

  public String toString() {
    return target.toString();
  }

  public static Scope wrap(Scope scope) {
    return new SingletonScopeWrapper(scope);
  }

  public static boolean isSingletonProvider(Object o) {
    // Compares the exact class, so a provider from any other scope gives false.
    return o != null && ProviderWrapper.class.equals(o.getClass());
  }

  static final class ProviderWrapper<T> implements Provider<T> {

    private final Provider<T> target;
    private boolean initialized = false;
    private Constructor<T> constructor = null; // Guice 1

    ProviderWrapper(Key<T> key, Provider<T> p) {
      this.target = p;
      GuiceComponentReloader.registerSingleton(key, this);
    }

    public boolean isInitialized() {
      return initialized;
    }

    public void reset() {
      this.initialized = false;
      // Clears the field named instance on the wrapped provider by reflection, so the next get
      // creates a new object.
      ReflectionUtil.setFieldValue(this.target, "instance", null);
    }

    public Provider<T> getProvider() {
      return target;
    }

    public Constructor<T> getConstructor() {
      return constructor;
    }

    public void setConstructor(Constructor<T> constructor) {
      this.constructor = constructor;
    }

    public T get() {
      T instance = target.get();
      // A null result leaves initialized false, so the reloader will not re-inject into it.
      if (instance != null) {
        this.initialized = true;
      }
      return instance;
    }
  }
}
