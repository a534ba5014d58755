/*
 * Gives each thread its own empty name-to-loader map for DependentTypeLoader.LOADER_BY_NAME.
 */
package com.talnolio.javarebel;

import java.util.Map;

final class LoaderByNameLocal extends ThreadLocal {
  protected Map<String,ClassLoader> createLoaderMap () { return new DefaultHashMap<String,ClassLoader>(); }

  @Override
  protected Object initialValue () { return createLoaderMap(); }
}
