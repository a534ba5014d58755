/*
 * Collects the parts of a class description through public fields and add methods, then build()
 * passes itself to ClassDescriptor3, which copies each collection. Every add method keys its entry
 * either by a SymbolTable index of a name and descriptor or by a StringCache index of a name.
 * Map.put lets a later entry with the same key replace the earlier one. The builder stays usable
 * after build(), and each call yields a separate descriptor.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClassDescriptorBuilder {
  public int version;
  public int modifiers;
  public boolean isInterface = false;
  public String className;
  public String superClassName;
  public String[] interfaces;
  public String sourceFile;
  public String sourceName;
  public String sourceVersion;
  /**
   * Public, and filled by addMember. ClassDescriptor3 exposes these entries through getStaticField
   * and getStaticFields.
   */
  public Map membersByIndex = new LinkedHashMap(1);
  /**
   * The LinkedHashMaps keep insertion order, which the descriptor's LinkedHashMap copies preserve;
   * the HashMaps have no defined order.
   */
  private Map methodsByKey = new LinkedHashMap(1);
  private Map fieldsByKey = new LinkedHashMap(1);
  private Map virtualMethodsByKey = new HashMap(1);
  private Map staticFieldsByName = new HashMap(1);
  private Map attributesByHash = new LinkedHashMap(1);
  /**
   * A list rather than a map, so the same class and name pair added twice is kept twice.
   */
  private List references = new LinkedList();

  public void addMethod(MethodInfo parMethod) {
    methodsByKey.put(SymbolTable.getOrAddIndex(parMethod.getName(), parMethod.getDescriptor()), parMethod);
  }

  public void addField(FieldDescriptor parField) {
    fieldsByKey.put(SymbolTable.getOrAddIndex(parField.getName(), parField.getDescriptor()), parField);
  }

  public void addVirtualMethod(MethodInfo parMethod) {
    virtualMethodsByKey.put(SymbolTable.getOrAddIndex(parMethod.getName(), parMethod.getDescriptor()), parMethod);
  }

  public void addStaticMethod(MethodInfo parMethod) {
    // ClassDescriptor3 copies this map into its virtualMethodsByKey, so a method added here is
    // found through the descriptor's getVirtualMethod.
    staticFieldsByName.put(SymbolTable.getOrAddIndex(parMethod.getName(), parMethod.getDescriptor()), parMethod);
  }

  public void addReference(String parClass, String parNameDescr) {
    references.add(SymbolTable.getOrAddIndex(parClass, parNameDescr));
  }

  public void addAttribute(LambdaDescriptor parAttribute) {
    // The key is the product of three ints, e.g. indexes 3 and 7 with signature key 5 give 105. An
    // attribute whose numbers are 7, 5 and 3 gets the same key and replaces the earlier one, and
    // the int product wraps on overflow.
    attributesByHash.put(Integer.valueOf(StringCache.getIndex(parAttribute.getTargetClass()).intValue() * parAttribute.getTargetSignatureKey() *
        StringCache.getIndex(parAttribute.getTargetMember()).intValue()), parAttribute);
  }

  public void addMember(ClassDependency parMember) {
    membersByIndex.put(StringCache.getIndex(parMember.name), parMember);
  }

  public void setSource(String file, String name, String version) {
    sourceFile = file;
    sourceName = name;
    sourceVersion = version;
  }

  public MethodInfo getMethod(String methodName, String methodDescriptor) {
    // These lookups see the builder's current contents, including entries added after an earlier
    // build().
    return (MethodInfo) methodsByKey.get(SymbolTable.getOrAddIndex(methodName, methodDescriptor));
  }

  public FieldDescriptor getField(String fieldName, String fieldDescriptor) {
    return (FieldDescriptor) fieldsByKey.get(SymbolTable.getOrAddIndex(fieldName, fieldDescriptor));
  }

  public MethodInfo getVirtualMethod(String methodName, String methodDescriptor) {
    return (MethodInfo) virtualMethodsByKey.get(SymbolTable.getOrAddIndex(methodName, methodDescriptor));
  }

  public ClassDescriptor3 build() {
    // Passing null is enough, because the marker parameter only selects this constructor overload.
    return new ClassDescriptor3(this, null);
  }

  /**
   * Static accessors that ClassDescriptor3's constructor uses to copy the private maps.
   */
  static Map getMethodMap(ClassDescriptorBuilder parBuilder) {
    return parBuilder.methodsByKey;
  }

  static Map getFieldMap(ClassDescriptorBuilder parBuilder) {
    return parBuilder.fieldsByKey;
  }

  static Map getVirtualMethodMap(ClassDescriptorBuilder parBuilder) {
    return parBuilder.virtualMethodsByKey;
  }

  static Map getStaticMethodMap(ClassDescriptorBuilder parBuilder) {
    return parBuilder.staticFieldsByName;
  }

  static List getReferenceList(ClassDescriptorBuilder parBuilder) {
    return parBuilder.references;
  }

  static Map getAttributeMap(ClassDescriptorBuilder parBuilder) {
    return parBuilder.attributesByHash;
  }
}
