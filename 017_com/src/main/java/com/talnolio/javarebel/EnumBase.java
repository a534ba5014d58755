package com.talnolio.javarebel;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base class of the enum-style constant sets (each constant is a public static final field of its
 * own class, built with its name and ordinal), with the members of java.lang.Enum.
 */
public abstract class EnumBase implements Comparable<EnumBase>, Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final int ordinal;

  protected EnumBase(String name, int ordinal) {
    this.name = name;
    this.ordinal = ordinal;
  }

  public final String name() {
    return name;
  }

  public final int ordinal() {
    return ordinal;
  }

  public String toString() {
    return name;
  }

  public final boolean equals(Object other) {
    return this == other;
  }

  public final int hashCode() {
    return super.hashCode();
  }

  /**
   * Constants of one class compare by ordinal; as with java.lang.Enum, another class is an error.
   */
  public final int compareTo(EnumBase other) {
    if (other.getClass() != getClass()) {
      throw new ClassCastException(other.getClass().getName() + " != " + getClass().getName());
    }
    return ordinal - other.ordinal;
  }

  /**
   * The constant of the given class with the given name, found among its public static fields.
   */
  public static <T extends EnumBase> T valueOf(Class<T> enumType, String name) {
    if (name == null) {
      throw new NullPointerException("Name is null");
    }
    for (Field field : enumType.getFields()) {
      if (Modifier.isStatic(field.getModifiers()) && field.getType() == enumType) {
        try {
          T constant = enumType.cast(field.get(null));
          if (constant != null && name.equals(constant.name())) {
            return constant;
          }
        } catch (IllegalAccessException e) {
          // public fields of a public class; skip any that still cannot be read
        }
      }
    }
    throw new IllegalArgumentException("No enum constant " + enumType.getName() + "." + name);
  }
}
