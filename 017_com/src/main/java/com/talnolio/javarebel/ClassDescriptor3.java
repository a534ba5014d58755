/*
 * Holds a read-only description of one class: header values, plus maps of methods, fields, member
 * dependencies and lambda attributes, and a reference list. ClassDescriptorBuilder.build() creates
 * it through the marker constructor, and the private constructor copies each builder collection
 * into a new map or list wrapped as unmodifiable. Lookups turn a name and descriptor into a key
 * with SymbolTable.getOrAddIndex, or a plain name with StringCache.getIndex, the same way the
 * builder keyed its entries. An entry is therefore found only by the exact pair it was added with.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClassDescriptor3 {
  public final int version;
  public final int modifiers;
  public final boolean isInterface;
  public final String className;
  public final String superClassName;
  /**
   * interfaces is the builder's own array, not a copy, so a change to one of its elements through
   * either object is seen by both.
   */
  public final String[] interfaces;
  public final String sourceFile;
  public final String sourceName;
  public final String sourceVersion;
  /**
   * Each map here takes its contents from a differently named builder map: membersByIndex from
   * addMethod entries, methodsByKey from addVirtualMethod entries, virtualMethodsByKey from
   * addStaticMethod entries and staticFieldsByName from addMember entries, while fieldsByKey and
   * attributesByHash match addField and addAttribute.
   */
  private final Map membersByIndex;
  private final Map fieldsByKey;
  private final Map methodsByKey;
  private final Map virtualMethodsByKey;
  private final Map staticFieldsByName;
  private final Map attributesByHash;
  private final List references;

  private ClassDescriptor3(ClassDescriptorBuilder parBuilder) {
    version = parBuilder.version;
    modifiers = parBuilder.modifiers;
    isInterface = parBuilder.isInterface;
    className = parBuilder.className;
    superClassName = parBuilder.superClassName;
    interfaces = parBuilder.interfaces;
    sourceFile = parBuilder.sourceFile;
    sourceName = parBuilder.sourceName;
    sourceVersion = parBuilder.sourceVersion;
    // Copying into a new map means entries added to the builder after build() do not appear here;
    // LinkedHashMap keeps the builder's insertion order, while the HashMap copies have no defined
    // order.
    membersByIndex = Collections.unmodifiableMap(new LinkedHashMap(parBuilder.getMethodMap(parBuilder)));
    fieldsByKey = Collections.unmodifiableMap(new LinkedHashMap(parBuilder.getFieldMap(parBuilder)));
    methodsByKey = Collections.unmodifiableMap(new HashMap(parBuilder.getVirtualMethodMap(parBuilder)));
    // An empty source map is replaced by the shared Collections.EMPTY_MAP, which also rejects
    // writes, so both branches give a read-only map.
    virtualMethodsByKey = parBuilder.getStaticMethodMap(parBuilder).isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(new HashMap(parBuilder.getStaticMethodMap(parBuilder)));
    references = Collections.unmodifiableList(new ArrayList(parBuilder.getReferenceList(parBuilder)));
    staticFieldsByName =
        ((parBuilder.membersByIndex.isEmpty()) ? Collections.EMPTY_MAP : Collections.unmodifiableMap(new LinkedHashMap(parBuilder.membersByIndex)));
    attributesByHash = Collections.unmodifiableMap(new LinkedHashMap(parBuilder.getAttributeMap(parBuilder)));
  }

  public FieldDescriptor getField(String parFieldName, String parFieldDescriptor) {
    // Returns null when no field was added under this exact name and descriptor pair.
    return (FieldDescriptor) fieldsByKey.get(SymbolTable.getOrAddIndex(parFieldName, parFieldDescriptor));
  }

  public MethodInfo findMethod(String parMethodName, String parMethodDescriptor) {
    // Names that RebelNames.isConstructor accepts are looked up in methodsByKey through
    // getConstructor, and all other names in membersByIndex, so a constructor is found only if it
    // was added with addVirtualMethod.
    if (RebelNames.isConstructor(parMethodName)) {
      return getConstructor(parMethodDescriptor);
    }
    return getIndexedMethodByKey(parMethodName, parMethodDescriptor);
  }

  public MethodInfo getIndexedMethod(int parMethodIndex) {
    // The int is boxed to an Integer so it can match the boxed keys the builder stored; an index
    // that was never added gives null.
    return (MethodInfo) membersByIndex.get(Integer.valueOf(parMethodIndex));
  }

  public MethodInfo getIndexedMethodByKey(String parName, String parDescriptor) {
    return getIndexedMethod(SymbolTable.getOrAddIndex(parName, parDescriptor));
  }

  public MethodInfo getDeclaredMethod(String parMethodName, String parDescriptor) {
    return (MethodInfo) methodsByKey.get(SymbolTable.getOrAddIndex(parMethodName, parDescriptor));
  }

  public MethodInfo getConstructor(String parConstructorDescriptor) {
    return getDeclaredMethod("<init>", parConstructorDescriptor);
  }

  public MethodInfo getVirtualMethod(String parMethodName, String parMethodDescriptor) {
    return (MethodInfo) virtualMethodsByKey.get(SymbolTable.getOrAddIndex(parMethodName, parMethodDescriptor));
  }

  public ClassDependency getStaticField(String parFieldName) {
    // Returns the ClassDependency added through addMember with this name, or null if there is none.
    return (ClassDependency) staticFieldsByName.get(StringCache.getIndex(parFieldName));
  }

  public Collection getIndexedMembers() {
    return membersByIndex.values();
  }

  public Collection getFields() {
    return fieldsByKey.values();
  }

  public Collection getMethods() {
    // Iteration order is not defined, because the backing copy is a HashMap.
    return methodsByKey.values();
  }

  /**
   * The "<init>" entries among the addVirtualMethod ones.
   */
  public Collection getConstructors() {
    // A new list is built on every call by scanning all of methodsByKey, so the cost grows with
    // the method count and callers may change the result freely.
    List result = new ArrayList();
    for (Iterator it = methodsByKey.values().iterator(); it.hasNext();) {
      MethodInfo mi = (MethodInfo) it.next();
      if (RebelNames.isConstructor(mi.getName())) {
        result.add(mi);
      }
    }
    return result;
  }

  public Collection getStaticFields() {
    return staticFieldsByName.values();
  }

  public Collection getAttributes() {
    return attributesByHash.values();
  }

  public Collection getReferences() {
    return references;
  }

  public String getClassName() {
    // Converts the slash form to the dotted form, e.g. "java/lang/String" becomes
    // "java.lang.String".
    return className.replace('/', '.');
  }

  public String getSuperClassName() {
    return superClassName.replace('/', '.');
  }

  /**
   * Renders a Java-like header such as "public class a.B extends c.D implements e.F, g.H {". It
   * then adds one indented line per field, a blank line, one line per methodsByKey entry, another
   * blank line and one line per membersByIndex entry.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append(Modifier.toString(modifiers)).append(" class ").append(className.replace('/', '.'));
    if (superClassName != null) {
      ret.append(" extends ").append(superClassName.replace('/', '.'));
    }

    if ((interfaces != null) && (interfaces.length > 0)) {
      ret.append(" implements ");
      for (int ii = 0; ii < interfaces.length; ii++) {
        ret.append(interfaces[ii].replace('/', '.'));
        // The separator is skipped after the last name, so two interfaces give "a.B, c.D" with no
        // trailing comma.
        if (ii != interfaces.length - 1) {
          ret.append(", ");
        }
      }
    }
    ret.append(" {\n");

    Iterator i = fieldsByKey.values().iterator();
    while (i.hasNext()) {
      ret.append("  ");
      ret.append(((FieldDescriptor) i.next()).toString());
      ret.append("\n");
    }

    ret.append("\n");

    i = methodsByKey.values().iterator();
    while (i.hasNext()) {
      ret.append("  ");
      ret.append(((MethodInfo) i.next()).toString());
      ret.append("\n");
    }

    ret.append("\n");

    i = membersByIndex.values().iterator();
    while (i.hasNext()) {
      ret.append("  ");
      ret.append(((MethodInfo) i.next()).toString());
      ret.append("\n");
    }

    return ret.toString();
  }

  // Lets the builder reach the private constructor.
  ClassDescriptor3(ClassDescriptorBuilder parBuilder, ClassDescriptorMarker marker) {
    this(parBuilder);
  }
}
