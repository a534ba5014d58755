package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * The doubly linked instruction list of a {@link CodeBlock}. An instruction belongs to at most one
 * list; indexes are cached until the list changes.
 */
public class InsnList implements Iterable<Instruction> {

  private int size;
  private Instruction first;
  private Instruction last;
  private Instruction[] cache;

  public int size() {
    return size;
  }

  public Instruction getFirst() {
    return first;
  }

  public Instruction getLast() {
    return last;
  }

  public Instruction get(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException();
    }
    if (cache == null) {
      cache = toArray();
    }
    return cache[index];
  }

  public boolean contains(Instruction insn) {
    Instruction i = first;
    while (i != null && i != insn) {
      i = i.nextInsn;
    }
    return i != null;
  }

  /** The index of an instruction of this list (the list's position cache is refreshed first). */
  public int indexOf(Instruction insn) {
    if (cache == null) {
      cache = toArray();
    }
    return insn.index;
  }

  public void accept(MethodVisitor mv) {
    Instruction insn = first;
    while (insn != null) {
      insn.accept(mv);
      insn = insn.nextInsn;
    }
  }

  @Override
  public ListIterator<Instruction> iterator() {
    return iterator(0);
  }

  /** A list iterator from index on; remove, set and add change this list. */
  public ListIterator<Instruction> iterator(int index) {
    return new Iter(index);
  }

  public Instruction[] toArray() {
    Instruction[] array = new Instruction[size];
    int i = 0;
    for (Instruction insn = first; insn != null; insn = insn.nextInsn) {
      array[i] = insn;
      insn.index = i++;
    }
    return array;
  }

  /** Puts newInsn in the place of oldInsn (which leaves the list). */
  public void set(Instruction oldInsn, Instruction newInsn) {
    Instruction next = oldInsn.nextInsn;
    newInsn.nextInsn = next;
    if (next != null) {
      next.previousInsn = newInsn;
    } else {
      last = newInsn;
    }
    Instruction previous = oldInsn.previousInsn;
    newInsn.previousInsn = previous;
    if (previous != null) {
      previous.nextInsn = newInsn;
    } else {
      first = newInsn;
    }
    if (cache != null) {
      int index = oldInsn.index;
      cache[index] = newInsn;
      newInsn.index = index;
    } else {
      newInsn.index = 0;
    }
    oldInsn.index = -1;
    oldInsn.previousInsn = null;
    oldInsn.nextInsn = null;
  }

  /** Appends an instruction. */
  public void add(Instruction insn) {
    ++size;
    if (last == null) {
      first = insn;
      last = insn;
    } else {
      last.nextInsn = insn;
      insn.previousInsn = last;
    }
    last = insn;
    cache = null;
    insn.index = 0;
  }

  /** Moves all instructions of another list to the end of this one. */
  public void add(InsnList insns) {
    if (insns.size == 0) {
      return;
    }
    size += insns.size;
    if (last == null) {
      first = insns.first;
      last = insns.last;
    } else {
      Instruction elem = insns.first;
      last.nextInsn = elem;
      elem.previousInsn = last;
      last = insns.last;
    }
    cache = null;
    insns.removeAll(false);
  }

  /** Puts an instruction at the start. */
  public void insert(Instruction insn) {
    ++size;
    if (first == null) {
      first = insn;
      last = insn;
    } else {
      first.previousInsn = insn;
      insn.nextInsn = first;
    }
    first = insn;
    cache = null;
    insn.index = 0;
  }

  /** Moves all instructions of another list to the start of this one. */
  public void insert(InsnList insns) {
    if (insns.size == 0) {
      return;
    }
    size += insns.size;
    if (first == null) {
      first = insns.first;
      last = insns.last;
    } else {
      Instruction elem = insns.last;
      first.previousInsn = elem;
      elem.nextInsn = first;
      first = insns.first;
    }
    cache = null;
    insns.removeAll(false);
  }

  /** Puts an instruction right after location. */
  public void insert(Instruction location, Instruction insn) {
    ++size;
    Instruction next = location.nextInsn;
    if (next == null) {
      last = insn;
    } else {
      next.previousInsn = insn;
    }
    location.nextInsn = insn;
    insn.nextInsn = next;
    insn.previousInsn = location;
    cache = null;
    insn.index = 0;
  }

  /** Moves the instructions of another list right after location. */
  public void insert(Instruction location, InsnList insns) {
    if (insns.size == 0) {
      return;
    }
    size += insns.size;
    Instruction ifirst = insns.first;
    Instruction ilast = insns.last;
    Instruction next = location.nextInsn;
    if (next == null) {
      last = ilast;
    } else {
      next.previousInsn = ilast;
    }
    location.nextInsn = ifirst;
    ilast.nextInsn = next;
    ifirst.previousInsn = location;
    cache = null;
    insns.removeAll(false);
  }

  /** Puts an instruction right before location. */
  public void insertBefore(Instruction location, Instruction insn) {
    ++size;
    Instruction previous = location.previousInsn;
    if (previous == null) {
      first = insn;
    } else {
      previous.nextInsn = insn;
    }
    location.previousInsn = insn;
    insn.nextInsn = location;
    insn.previousInsn = previous;
    cache = null;
    insn.index = 0;
  }

  /** Moves the instructions of another list right before location. */
  public void insertBefore(Instruction location, InsnList insns) {
    if (insns.size == 0) {
      return;
    }
    size += insns.size;
    Instruction ifirst = insns.first;
    Instruction ilast = insns.last;
    Instruction previous = location.previousInsn;
    if (previous == null) {
      first = ifirst;
    } else {
      previous.nextInsn = ifirst;
    }
    location.previousInsn = ilast;
    ilast.nextInsn = location;
    ifirst.previousInsn = previous;
    cache = null;
    insns.removeAll(false);
  }

  public void remove(Instruction insn) {
    --size;
    Instruction next = insn.nextInsn;
    Instruction previous = insn.previousInsn;
    if (next == null) {
      if (previous == null) {
        first = null;
        last = null;
      } else {
        previous.nextInsn = null;
        last = previous;
      }
    } else {
      if (previous == null) {
        first = next;
        next.previousInsn = null;
      } else {
        previous.nextInsn = next;
        next.previousInsn = previous;
      }
    }
    cache = null;
    insn.index = -1;
    insn.previousInsn = null;
    insn.nextInsn = null;
  }

  void removeAll(boolean mark) {
    if (mark) {
      Instruction insn = first;
      while (insn != null) {
        Instruction next = insn.nextInsn;
        insn.index = -1;
        insn.previousInsn = null;
        insn.nextInsn = null;
        insn = next;
      }
    }
    size = 0;
    first = null;
    last = null;
    cache = null;
  }

  public void clear() {
    removeAll(false);
  }

  /** Gives every label of the list a fresh Label (used when the same nodes are emitted again). */
  public void resetLabels() {
    for (Instruction insn = first; insn != null; insn = insn.nextInsn) {
      if (insn instanceof LabelInsn) {
        ((LabelInsn) insn).resetLabel();
      }
    }
  }

  private final class Iter implements ListIterator<Instruction> {
    private Instruction nextInsn;
    private Instruction previousInsn;
    private Instruction remove;

    Iter(int index) {
      if (index < 0 || index > size()) {
        throw new IndexOutOfBoundsException();
      } else if (index == size()) {
        nextInsn = null;
        previousInsn = getLast();
      } else {
        Instruction current = getFirst();
        for (int i = 0; i < index; i++) {
          current = current.nextInsn;
        }
        nextInsn = current;
        previousInsn = current.previousInsn;
      }
    }

    public boolean hasNext() {
      return nextInsn != null;
    }

    public Instruction next() {
      if (nextInsn == null) {
        throw new NoSuchElementException();
      }
      Instruction result = nextInsn;
      previousInsn = result;
      nextInsn = result.nextInsn;
      remove = result;
      return result;
    }

    public void remove() {
      if (remove == null) {
        throw new IllegalStateException();
      }
      if (remove == nextInsn) {
        nextInsn = nextInsn.nextInsn;
      } else {
        previousInsn = previousInsn.previousInsn;
      }
      InsnList.this.remove(remove);
      remove = null;
    }

    public boolean hasPrevious() {
      return previousInsn != null;
    }

    public Instruction previous() {
      if (previousInsn == null) {
        throw new NoSuchElementException();
      }
      Instruction result = previousInsn;
      nextInsn = result;
      previousInsn = result.previousInsn;
      remove = result;
      return result;
    }

    public int nextIndex() {
      return nextInsn == null ? size() : indexOf(nextInsn);
    }

    public int previousIndex() {
      return previousInsn == null ? -1 : indexOf(previousInsn);
    }

    /** Inserts before the next instruction (so the next call of next() is not affected). */
    public void add(Instruction insn) {
      if (nextInsn != null) {
        InsnList.this.insertBefore(nextInsn, insn);
      } else if (previousInsn != null) {
        InsnList.this.insert(previousInsn, insn);
      } else {
        InsnList.this.add(insn);
      }
      previousInsn = insn;
      remove = null;
    }

    public void set(Instruction insn) {
      if (remove == null) {
        throw new IllegalStateException();
      }
      InsnList.this.set(remove, insn);
      if (remove == previousInsn) {
        previousInsn = insn;
      } else {
        nextInsn = insn;
      }
    }
  }
}
