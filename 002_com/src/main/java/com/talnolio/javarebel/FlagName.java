/*
 * Pairs one flag bit mask with the label AccessFlags prints for it.
 */
package com.talnolio.javarebel;

class FlagName {
  int mask;
  String label;

  FlagName(int mask, String label) {
    this.mask = mask;
    this.label = label;
  }
}
