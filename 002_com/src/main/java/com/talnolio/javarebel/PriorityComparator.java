package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

class PriorityComparator implements Comparator<ClassBytecodeProcessor> {
  final BytecodeProcessorRegistry owner;

  PriorityComparator(BytecodeProcessorRegistry owner) {
    this.owner = owner;
  }

  /**
   * Reversed subtraction puts higher priority first. Priorities 5 and 2 give 2 - 5 = -3, so the 5
   * runs first.
   */
  public int comparePriority(ClassBytecodeProcessor arg0, ClassBytecodeProcessor arg1) {
    // this will cause higher priority to be run sooner in processClass()
    int result = arg1.priority() - arg0.priority();
    if (result == 0) {
      // not guaranteed to be unique, but that's ok
      result = arg0.hashCode() - arg1.hashCode();
      // If distinct processors still compare 0, the TreeMap in processClass keeps only one of
      // them.
      if (result == 0 && arg0 != arg1) {
        result = arg0.toString().compareTo(arg1.toString());
      }
    }
    return result;
  }

  public int compare(ClassBytecodeProcessor arg0, ClassBytecodeProcessor arg1) {
    return comparePriority(arg0, arg1);
  }
}
