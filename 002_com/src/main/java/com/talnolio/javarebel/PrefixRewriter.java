/*
 * Renames types during a remapping pass by replacing a leading prefix; the constructor's second
 * argument is the prefix matched and its third is the replacement.
 */
package com.talnolio.javarebel;

class PrefixRewriter
  extends NameRemapper {

  final String oldPrefix;
  final String newPrefix;

  PrefixRewriter(int api, String CachedClasses, String oldClassResource) {
    super(api);
    this.oldPrefix = CachedClasses;
    this.newPrefix = oldClassResource;
  }

  @Override
  public String map(String targetName) {
    // A plain string prefix match: with prefix "a/Foo", "a/FooBar" is rewritten as well.
    if (targetName.startsWith(oldPrefix)) {
      targetName = StringUtils.replacePrefix(targetName, oldPrefix, newPrefix);
    }

    return targetName;
  }

}
