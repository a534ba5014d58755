/*
 * Immutable pair of an int and a Label, read directly.
 */
package com.talnolio.javarebel;

class PendingVisit
{
  final int index;
  final Label data;

  PendingVisit(int index, Label data)
  {
    this.index = index;
    this.data = data;
  }
}
