/*
 * Three modes, each carrying a flag; only NOCONVERT reports false from getConvert.
 */
package com.talnolio.javarebel;

enum ConversionMode {
  NOCONVERT(false), CONVERT(true), NOTPRIMITIVE(true);

  private final boolean convert;

  ConversionMode(boolean convert) {
    this.convert = convert;
  }

  public boolean getConvert() {
    return convert;
  }
}
