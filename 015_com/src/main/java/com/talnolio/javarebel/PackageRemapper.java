/*
 * Name mapper that swaps the prefix from for to in any name starting with from, and leaves other
 * names unchanged.
 */
package com.talnolio.javarebel;

final class PackageRemapper extends NameRemapper {
  final String from;
  final String to;

  PackageRemapper(String from, String to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public String map(String s) {
    if (s.startsWith(from)) {
      s = StringUtils.replacePrefix(s, from, to);
    }
    return s;
  }
}
