/*
 * A candidate pairing that carries a match score; compareTo orders higher weights first, so
 * sorting a list puts the strongest candidates at the front.
 */
package com.talnolio.javarebel;

class WeightedClassRename extends ClassRename implements Comparable
{

  final int weight;

  public WeightedClassRename( ClassInfo4 source, ClassInfo4 target, int weight )
  {
    super( source, target );
    this.weight = weight;
  }

  public int compareWeight( WeightedClassRename n )
  {
    return this.weight < n.weight ? 1 : this.weight == n.weight ? 0 : -1;
  }

  public int compareTo( Object o )
  {
    WeightedClassRename n = (WeightedClassRename) o;
    return compareWeight( n );
  }

}
