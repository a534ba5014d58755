/*
 * Remaps class names through a ReloadInfo for a given class loader. The class's own name is kept
 * as it is, whether it arrives in its given spelling or its alternate spelling.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadInfo;

class ClassNameRemapper extends Remapper {

  final String className;
  final String slashedName;
  final ReloadInfo reloadInfo;
  final ClassLoader loader;

  ClassNameRemapper(String className, String slashedClassName, ReloadInfo reloadInfo, ClassLoader loader) {
    this.className = className;
    this.slashedName = slashedClassName;
    this.reloadInfo = reloadInfo;
    this.loader = loader;
  }

  @Override
  public String map(String name) {
    if (!className.equals(name) && !slashedName.equals(name)) {
      // names other than the class itself are resolved through the reload info
      return reloadInfo.remapClassName(name, loader);
    } else {
      return name;
    }
  }

}
