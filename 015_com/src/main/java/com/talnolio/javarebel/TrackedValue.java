package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Corresponds to a possibly all-object-typed BasicValue.
 * Value is allocated if it came from NEW, ANEWARRAY, MULTIANEWARRAY or ACONST_NULL instructions.
 * Value is initialized if it can be proven that <init> has been called on it.
 */
class TrackedValue implements InterpreterValue {
  private static final TypeDescriptor objectType = TypeDescriptor.getObjectType("java/lang/Object");
  final TypeValue inner;

  /**
   * Whether the value came from an allocating instruction
   */
  boolean allocated;
  /**
   * Whether All constructors were called upon this value
   */
  boolean initialized;

  /**
   * Whether the value has only been used as java.lang.Object
   */
  boolean onlyObject = true;

  /**
   * Set once the candidate types of the inner value were collapsed to one resolved type
   */
  boolean flagged;

  /**
   * Whether method has recursively propagated the onlyObject property
   */
  private boolean propagated = false;

  /**
   * Set only through setArrayOrigin, which accepts AALOAD instructions only.
   */
  private TrackedValue arrayRef;
  private Instruction arrayInsn;
  private final Map<Instruction, TrackedValue> elementSources = new HashMap<Instruction, TrackedValue>(1);

  /** Values merged from this one; their onlyObject state is folded into this value's */
  private final Set<TrackedValue> dependents = Collections.newSetFromMap(new IdentityHashMap<TrackedValue, Boolean>(1));
  /**
   * The AALOAD instructions this value was loaded by.
   * Used to know whether merged values have come from the same sources.
   */
  private final Set<Instruction> sourceInsns = new HashSet<Instruction>(1);

  TrackedValue(TypeValue inner) {
    this.inner = inner;
  }

  TypeValue getInner() {
    return inner;
  }

  boolean isReferenceValue() {
    return inner.isMultiType() || inner.getType() != null && inner.getType().getSort() >= TypeDescriptor.ARRAY;
  }

  boolean isInitialized() {
    // Non-reference values always count as initialized.
    return !isReferenceValue() || initialized;
  }

  TypeDescriptor getType() {
    return inner.getType();
  }

  /** Whether the inner value holds one known type (not a set of candidate types), so getType() can be relied on. */
  boolean isSafe() {
    return !inner.isMultiType() && inner.getType() != null;
  }

  void addType(TypeDescriptor type) {
    // Any type other than Object clears onlyObject, including a null type.
    if (!objectType.equals(type)) {
      onlyObject = false;
    }
  }

  private void propagateOnlyObject() {
    // The flag is folded in only once. Dependents whose state changes after the first isOnlyObject
    // call are not seen again.
    if (propagated) {
      return;
    }
    propagated = true;
    propagate(this, Collections.newSetFromMap(new IdentityHashMap<TrackedValue, Boolean>()));
  }

  private void propagate(TrackedValue root, Set<TrackedValue> propagated) {
    // The identity set stops cycles among dependents from recursing forever.
    if (!propagated.add(this)) {
      return;
    }
    // The root stays onlyObject only if every value reachable through dependents is onlyObject
    // too.
    root.onlyObject &= onlyObject;
    for (TrackedValue dependent : dependents) {
      dependent.propagate(root, propagated);
    }
  }

  boolean isOnlyObject() {
    propagateOnlyObject();
    return onlyObject;
  }

  void clearOnlyObject() {
    onlyObject = false;
  }

  void setArrayOrigin(TrackedValue arrayRef, Instruction arrayInsn) {
    if (arrayInsn.getOpcode() != Opcodes.AALOAD) {
      throw new IllegalArgumentException("expected AALOAD instruction got " + arrayInsn.getOpcode());
    }
    this.arrayRef = arrayRef;
    this.arrayInsn = arrayInsn;
    sourceInsns.add(arrayInsn);
  }

  TrackedValue getArrayRef() {
    return arrayRef;
  }

  Instruction getArrayInsn() {
    return arrayInsn;
  }

  void putElementSource(Instruction arrayLoadInsn, TrackedValue value) {
    if (arrayLoadInsn.getOpcode() != Opcodes.AALOAD) {
      throw new IllegalArgumentException("expected AALOAD instruction got " + arrayLoadInsn.getOpcode());
    }
    elementSources.put(arrayLoadInsn, value);
  }

  TrackedValue getElementSource(Instruction arrayLoadInsn) {
    return elementSources.get(arrayLoadInsn);
  }

  void addDependent(TrackedValue dependent) {
    if (this == dependent) {
      return;
    }
    dependents.add(dependent);
    // The dependent inherits this value's AALOAD sources, so later sourcesContain checks see both
    // origins.
    dependent.sourceInsns.addAll(sourceInsns);
  }

  boolean sourcesContain(TrackedValue value) {
    if (this == value) {
      return true;
    }
    // Subset test: a value without sources is always contained.
    return sourceInsns.containsAll(value.sourceInsns);
  }

  boolean hasSources() {
    return !sourceInsns.isEmpty();
  }

  @Override
  public int getSize() {
    return inner.getSize();
  }

  @Override
  public int hashCode() {
    // sourceInsns grows after construction, so the hash changes when sources are added. A value
    // must not gain sources while it is used as a key in a hash collection.
    return inner.hashCode() ^ sourceInsns.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || (o.getClass() != getClass())) {
      return false;
    }
    TrackedValue v = (TrackedValue) o;
    // onlyObject, initialized and the array origin are not part of equality.
    return inner.equals(v.inner) && allocated == v.allocated && sourceInsns.equals(v.sourceInsns);
  }

  @Override
  public String toString() {
    return inner.toString();
  }
}
