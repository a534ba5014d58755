/*
 * Builds a map key pairing a class loader's identity string with a class name, so equal names in
 * different loaders stay distinct.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class LoaderNameKey {

  final String loaderId;
  final String name;

  LoaderNameKey(ClassLoader loader, String name) {
    this.name = name;
    // The identity string is stored instead of the loader. hashCode and equals both tolerate null
    // fields, which keeps them consistent.
    this.loaderId = MiscUtil.identityToString(loader);
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((loaderId == null) ? 0 : loaderId.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof LoaderNameKey))
      return false;

    LoaderNameKey other = (LoaderNameKey) obj;
    return java.util.Objects.equals(this.loaderId, other.loaderId) && java.util.Objects.equals(this.name, other.name);
  }
}
