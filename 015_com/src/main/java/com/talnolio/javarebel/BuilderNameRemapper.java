/*
 * Remaps class names through the owning ClassInfoLoader's reload info and class loader. The
 * class's own name is left unchanged, whether it arrives in its given spelling or its alternate
 * spelling.
 */
package com.talnolio.javarebel;

class BuilderNameRemapper extends NameRemapper {

  final String className;
  final String slashedName;
  final ClassLoader loader;
  final ClassInfoLoader builder;

  BuilderNameRemapper(ClassInfoLoader builder, String className, String slashedClassName, ClassLoader loader) {
    this.builder = builder;
    this.className = className;
    this.slashedName = slashedClassName;
    this.loader = loader;
  }

  @Override
  public String map(String name) {
    if (!className.equals(name) && !slashedName.equals(name)) {
      return builder.reloadInfo.remapClassName(name, loader);
    } else {
      return name;
    }
  }

}
