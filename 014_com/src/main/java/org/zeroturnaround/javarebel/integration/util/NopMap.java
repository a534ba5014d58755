package org.zeroturnaround.javarebel.integration.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A map that keeps nothing: CompoundClassLoaderCBP puts it in place of the loader's resource
 * request cache, so every lookup goes to the loader again and sees changed resources.
 */
public class NopMap extends AbstractMap {
  public Object put(Object key, Object value) {
    return null;
  }

  public Set entrySet() {
    return Collections.EMPTY_SET;
  }
}
