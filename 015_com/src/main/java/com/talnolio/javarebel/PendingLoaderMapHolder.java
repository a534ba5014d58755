/*
 * Gives each thread its own IdentityWeakMap on first get; DependencyLoader uses it as
 * pendingLoaders.
 */
package com.talnolio.javarebel;

import java.util.Map;

final class PendingLoaderMapHolder extends ThreadLocal<Map<String, ClassLoader>> {
  protected Map<String, ClassLoader> createLoaderMap() {
    return new IdentityWeakMap();
  }
  
  @Override
  protected Map<String, ClassLoader> initialValue()
  {
    return createLoaderMap();
  }
}
