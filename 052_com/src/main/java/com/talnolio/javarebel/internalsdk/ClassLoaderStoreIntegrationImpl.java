package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.aca;

import java.util.List;

/** Class loader store integration */
public class ClassLoaderStoreIntegrationImpl implements ClassLoaderStoreIntegration {

  /**
   * Both lookups delegate entirely to aca; this class adds no caching or checks.
   */
  @Override
  public BaseClassLoaderStore get(ClassLoader cl) {
    return aca.a(cl);
  }

  @Override
  public List<? extends BaseClassLoaderStore> getAllInstaces() {
    return aca.a_3();
  }

}
