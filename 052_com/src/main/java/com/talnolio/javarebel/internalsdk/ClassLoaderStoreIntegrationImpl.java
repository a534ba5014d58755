package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassLoaderStoreImpl;

import java.util.List;

/** Class loader store integration */
public class ClassLoaderStoreIntegrationImpl implements ClassLoaderStoreIntegration {

  /**
   * Both lookups delegate entirely to ClassLoaderStoreImpl; this class adds no caching or checks.
   */
  @Override
  public BaseClassLoaderStore get(ClassLoader cl) {
    return ClassLoaderStoreImpl.forLoader(cl);
  }

  @Override
  public List<? extends BaseClassLoaderStore> getAllInstaces() {
    return ClassLoaderStoreImpl.getAllStores();
  }

}
