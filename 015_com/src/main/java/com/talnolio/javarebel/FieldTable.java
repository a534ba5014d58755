/*
 * Holds a class's field list and a set of ignored member keys. A table is either built from a
 * FieldCollector or left empty, and lookups scan the list linearly. The static helpers reach a
 * class's table through its loader's module group. Equality and hashing depend only on the field
 * list, not on the ignored keys or the owner.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModuleGroup;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class FieldTable {

  protected final List<FieldInfo> fields = new CopiedList<FieldInfo>();

  /**
   * Keys are the name and descriptor joined with no separator, e.g. foo plus ()V gives foo()V. The
   * synchronized wrapper makes single add and contains calls thread-safe.
   */
  protected final Set<String> ignoredKeys = java.util.Collections.synchronizedSet(new OrderedSet<String>(1));

  final ClassDescriptor owner;

  FieldTable(ClassDescriptor owner) {
    this.owner = owner;
  }

  FieldTable(final ClassDescriptor owner, final FieldCollector sc) {
    this.owner = owner;
    fields.addAll(sc.fields);
  }

  /**
   * Linear scan that returns the first entry whose descriptor and name both match, or null when
   * none does or the list is empty.
   */
  private FieldInfo find(String description, String name, List<FieldInfo> fields) {
    for (FieldInfo f : fields) {
      if (f.getDescriptor().equals(description) && f.getName().equals(name)) {
        return f;
      }
    }
    return null;
  }

  public FieldInfo getField(String description, String name) {
    return find(description, name, fields);
  }

  public FieldInfo getField(int i) {
    return fields.get(i);
  }

  public void addIgnored(String name, String desc) {
    ignoredKeys.add(name + desc);
  }

  private boolean isIgnored(String name, String desc) {
    return ignoredKeys.contains(name + desc);
  }

  public boolean isIgnoredMethod(Method m) {
    // The Method is reduced to its name and a descriptor string, so it hits the same key that
    // addIgnored(name, desc) stored.
    return isIgnored(m.getName(), TypeDescriptor.getMethodDescriptor(m));
  }

  public List<FieldInfo> getFields() {
    return java.util.Collections.unmodifiableList(fields);
  }

  public boolean isEmpty() {
    return fields.isEmpty();
  }

  public int fieldCount() {
    return fields.size();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final FieldTable other = (FieldTable) obj;
    return other.fields.equals(fields);
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }

  // static API

  public static FieldInfo findFieldIn(Class<?> clazz, String description, String name) {
    // Returns null when forClass yields null; otherwise the field lookup decides the result.
    FieldTable st = forClass(clazz);
    if (st != null) {
      return st.getField(description, name);
    } else {
      return null;
    }
  }

  public static FieldTable forClass(Class<?> clazz) {
    ReloadModuleGroup g = ModuleRegistry.getModuleGroup(clazz.getClassLoader());
    if (g != null) {
      return g.getMemberSpec(clazz.getName());
    } else {
      return null;
    }
  }
}
