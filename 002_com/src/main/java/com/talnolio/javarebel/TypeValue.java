/*
 * Value in the type analysis: either one descriptor in type with types holding just it, or type
 * null with two or more alternative reference types in types. EMPTY has no type and an empty set.
 * Equality and hashing use both fields.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TypeValue implements InterpreterValue {

  public static final TypeValue EMPTY = new TypeValue(null);

  public static final TypeValue INT = new TypeValue(TypeDescriptor.INT_TYPE);
  public static final TypeValue FLOAT = new TypeValue(TypeDescriptor.FLOAT_TYPE);
  public static final TypeValue LONG = new TypeValue(TypeDescriptor.LONG_TYPE);
  public static final TypeValue DOUBLE = new TypeValue(TypeDescriptor.DOUBLE_TYPE);
  public static final TypeValue RETURN_ADDRESS = new TypeValue(TypeDescriptor.RETURN_ADDRESS_TYPE);

  private TypeDescriptor type;

  /**
   * Singleton or empty, hence unmodifiable, for values built from one type. setType clears it, so
   * it needs a modifiable set such as the pair constructor's HashSet. of stores the caller's set
   * itself, not a copy.
   */
  private final Set<TypeDescriptor> types;

  /**
   * @param type can be null
   */
  private TypeValue(TypeDescriptor type, Set<TypeDescriptor> types) {
    this.type = type;
    this.types = types;
  }

  /**
   * @param type can be null
   */
  public TypeValue(TypeDescriptor type) {
    this(type, type != null ? Collections.singleton(type) : Collections.<TypeDescriptor> emptySet());
  }

  public TypeValue(TypeDescriptor type1, TypeDescriptor type2) {
    // Equal descriptors collapse to one entry while type stays null, so the value is neither
    // multi-typed nor single.
    this(null, new HashSet<TypeDescriptor>(2));
    this.types.add(type1);
    this.types.add(type2);
  }

  public static TypeValue of(Set<TypeDescriptor> types) {
    if (types.isEmpty()) {
      throw new IllegalArgumentException("no types specified");
    }

    if (types.size() == 1) {
      return new TypeValue(types.iterator().next());
    }

    return new TypeValue(null, types);
  }

  public TypeDescriptor getType() {
    return type;
  }

  public void setType(TypeDescriptor type) {
    this.type = type;
    this.types.clear();
    this.types.add(type);
  }

  @Override
  public int getSize() {
    // Long and double fill two slots; a multi-type value has a null type and counts as one.
    return type == TypeDescriptor.LONG_TYPE || type == TypeDescriptor.DOUBLE_TYPE ? 2 : 1;
  }

  public boolean isMultiType() {
    return this.types.size() > 1;
  }

  public Set<TypeDescriptor> getTypes() {
    return types;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o == null || o.getClass() != getClass()) {
      return false;
    }

    TypeValue other = (TypeValue)o;
    return ((getType() == null && getType() == other.getType())
        || (getType() != null && getType().equals(other.getType())))
        && types.equals(other.types);
  }

  @Override
  public int hashCode() {
    return (type == null ? 0 : type.hashCode()) + 13 * types.hashCode();
  }

  @Override
  public String toString() {
    // EMPTY is recognized by identity; another value with no type and an empty set prints as ().
    if (this == EMPTY) {
      return ".";
    }

    if (getType() != null) {
      return getType().getDescriptor();
    }

    StringBuilder builder = new StringBuilder();

    boolean first = true;
    for (TypeDescriptor type : types) {

      if (!first) {
        builder.append('|');
      }
      first = false;

      builder.append(type.getDescriptor());
    }

    return "(" + builder.toString() + ")";
  }

}
