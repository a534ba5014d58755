/*
 * Pairs an old inner-class entry (source) with the new entry (target) it was matched to.
 */
package com.talnolio.javarebel;

class ClassRename
{

  final ClassInfo4 source;

  final ClassInfo4 target;

  public ClassRename( ClassInfo4 source, ClassInfo4 target )
  {
    this.source = source;
    this.target = target;
  }
}
