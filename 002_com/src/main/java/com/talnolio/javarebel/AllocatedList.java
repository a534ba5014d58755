/*
 * A growable list backed by an array whose storage is charged to a MemoryBudget. Every growth goes
 * through the budget, so adding can throw LimitException once the budget runs out.
 */
package com.talnolio.javarebel;

import java.util.AbstractList;

final class AllocatedList<T> extends AbstractList<T> {

  private final MemoryBudget allocator;

  private T[] data;
  private int size;

  AllocatedList(MemoryBudget allocator) {
    data = (T[]) allocator.newObjectArray(4);
    size = 0;
    this.allocator = allocator;
  }

  AllocatedList(AllocatedList<T> copy) {
    data = copy.data.clone();
    size = copy.size;
    allocator = copy.allocator;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public T get(int index) {
    return data[index];
  }

  @Override
  public T set(int index, T value) {
    Object prev = data[index];
    data[index] = value;
    return (T) prev;
  }

  @Override
  public boolean add(T value) {
    // When the array is full, capacity doubles. From the initial 4 slots, the first growth asks
    // the budget for 8 references, which costs 16 + 8*4 = 48 bytes.
    if (size == data.length) {
      Object[] tmp = allocator.newObjectArray(2 * size);
      System.arraycopy(data, 0, tmp, 0, size);
      data = (T[]) tmp;
    }
    data[size++] = value;
    return true;
  }

  @Override
  public T remove(int index) {
    size -= 1;
    Object value = data[index];
    if (index < size) {
      System.arraycopy(data, index + 1, data, index, size - index);
    }
    // Clears the vacated last slot so the array holds no reference past size.
    data[size] = null;
    return (T) value;
  }
}
