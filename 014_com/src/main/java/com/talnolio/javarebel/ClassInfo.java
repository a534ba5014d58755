/*
 * Keeps the fields seen for one class in two lists, one for instance fields and one for static
 * fields, and looks them up by name and descriptor or by position. addField is the only writer in
 * this class: it drops members that ReloadFilters flags and gives each new field the current size
 * of its list as its index. The static helpers map a loaded Class to its ClassInfo through the
 * registry module of its class loader, and return null when that loader has no module.
 */
package com.talnolio.javarebel;

import java.util.List;

/**
 * Instance and static fields recorded for a class.
 */
public final class ClassInfo {

  /**
   * Instance field count above which hasTooManyFields() returns true.
   */
  public static final int MAX_INSTANCE_FIELDS = 200;
  /**
   * Entries are only ever appended, so each FieldInfo's index stays equal to its position in its
   * own list.
   */
  private final List<FieldInfo> instanceFields = CollectionUtil.synchronizedList(new ArrayCollection<FieldInfo>());
  private final List<FieldInfo> staticFields = CollectionUtil.synchronizedList(new ArrayCollection<FieldInfo>());
  final LambdaRegistry owner;

  public ClassInfo(LambdaRegistry owner) {
    this.owner = owner;
  }

  /**
   * Joins the two parts with '>', e.g. key("count", "I") gives "count>I".
   */
  public static String key(String nameId, String descriptorId) {
    return nameId + ">" + descriptorId;
  }

  /**
   * Returns the first entry with the same name whose descriptor is equal or, for non-static
   * entries only, one that BytecodeRewriter.matchesPrimitiveDescriptor accepts; returns null when
   * nothing fits.
   */
  private FieldInfo findField(String name, String descriptor, List<FieldInfo> fields) {
    for (FieldInfo fi : fields) {
      if (fi.getName().equals(name)) {
        if (fi.getDescriptor().equals(descriptor)) {
          return fi;
        } else if (BytecodeRewriter.matchesPrimitiveDescriptor(descriptor, fi.getDescriptor()) && !fi.isStatic()) {
          // non-static fields also match on a compatible descriptor
          return fi;
        }
      }
    }
    return null;
  }

  public FieldInfo findInstanceField(String name, String descriptor) {
    return findField(name, descriptor, instanceFields);
  }

  /**
   * An instance field first, else a static field of that name and descriptor.
   */
  public FieldInfo findField(String name, String descriptor) {
    // The instance list is searched first, so an instance field hides a static field with the same
    // name and descriptor.
    FieldInfo fi = findInstanceField(name, descriptor);
    return fi != null ? fi : findStaticField(name, descriptor);
  }

  public FieldInfo getInstanceField(int index) {
    // No range check here, unlike getField, so a bad index fails inside the list instead of giving
    // null.
    return instanceFields.get(index);
  }

  /** The instance field at the index, or null when there is none. */
  public FieldInfo getField(int index) {
    // Negative indexes and indexes at or past the size give null, e.g. index 3 with three fields.
    return index >= 0 && index < instanceFields.size() ? instanceFields.get(index) : null;
  }

  public FieldInfo findStaticField(String name, String descriptor) {
    return findField(name, descriptor, staticFields);
  }

  public FieldInfo getStaticField(int index) {
    return staticFields.get(index);
  }

  /**
   * Synchronized so that reading the list size and appending happen as one step, and two
   * concurrent adds cannot get the same index. Returns null for filtered members, which are not
   * recorded at all.
   */
  public synchronized FieldInfo addField(String name, String descriptor, int access, Object cst) {
    if (ReloadFilters.isJaveleonMember(name, access)) {
      return null;
    }
    FieldInfo fi;
    if (AccessFlags.isStatic(access)) {
      fi = new FieldInfo(name, descriptor, access, staticFields.size(), cst);
      staticFields.add(fi);
    } else {
      fi = new FieldInfo(name, descriptor, access, instanceFields.size(), cst);
      instanceFields.add(fi);
    }
    return fi;
  }

  public List<FieldInfo> getInstanceFields() {
    return CollectionUtil.unmodifiableList(instanceFields);
  }

  public List<FieldInfo> getStaticFields() {
    return CollectionUtil.unmodifiableList(staticFields);
  }

  public boolean isMissingFields() {
    // True when either list is empty, e.g. a class with instance fields but no static fields.
    return instanceFields.isEmpty() || staticFields.isEmpty();
  }

  public int instanceFieldCount() {
    return instanceFields.size();
  }

  public int staticFieldCount() {
    return staticFields.size();
  }

  public boolean hasTooManyFields() {
    // Strictly greater: 200 instance fields gives false, 201 gives true. Static fields are not
    // counted.
    return instanceFieldCount() > MAX_INSTANCE_FIELDS;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o instanceof ClassInfo) {
      ClassInfo info = (ClassInfo) o;
      // Compares both lists element by element, which uses FieldInfo.equals; the owner is not
      // compared.
      return info.instanceFields.equals(instanceFields) && info.staticFields.equals(staticFields);
    }
    return false;
  }

  public static FieldInfo findInstanceField(Class<?> cls, String name, String descriptor) {
    ClassInfo info = forClass(cls);
    return info != null ? info.findInstanceField(name, descriptor) : null;
  }

  public static FieldInfo getInstanceField(Class<?> cls, int index) {
    ClassInfo info = forClass(cls);
    return info != null ? info.getInstanceField(index) : null;
  }

  public static ClassInfo forClass(Class<?> cls) {
    // The lookup goes through the class loader, so a class whose loader has no registered module
    // gets null rather than an exception.
    ReloadModuleGroup module = ReloadRegistry.getLoaderModule(cls.getClassLoader());
    if (module == null) {
      return null;
    }
    return module.getSourceForName(cls.getName());
  }
}
