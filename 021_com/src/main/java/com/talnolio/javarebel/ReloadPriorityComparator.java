/*
 * Sorts RebelEntry objects by their priority field, larger first: entries with priorities 5 and 2
 * compare as -1, so 5 is placed before 2, and equal priorities give 0.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

// Orders entries by descending priority
final class ReloadPriorityComparator
  implements Comparator
{
  ReloadPriorityComparator(EntryRegistry registry) {}

  public final int compare(Object o1, Object o2)
  {
    // Any argument that is not a RebelEntry makes these casts throw ClassCastException.
    RebelEntry entry1 = (RebelEntry)o1;
    RebelEntry entry2 = (RebelEntry)o2;
    if (entry1.priority > entry2.priority) return -1;
    if (entry2.priority > entry1.priority) return 1;
    return 0;
  }
}
