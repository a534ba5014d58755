/*
 * A ClassDescriptor filled once from a ClassMetadata collector. The constructor copies the scalar
 * values, wraps or copies the collections, and builds the method, field and lambda tables with
 * this descriptor as their owner. After that, each getter returns its stored value with no further
 * work.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultClassDescriptor extends ClassDescriptor {

  private final MethodTable methods;
  private final FieldTable fields;
  private final LambdaTable lambdas;
  private final int modifiers;
  private final int version;
  private final String superName;
  private final List<String> innerClassNames;
  private final boolean hasInnerClasses;
  private final String sourceFile;
  private final List<String> interfaces;

  private final String enclosingMethod;
  private final String signature;

  private final Language sourceInfo;

  private final Set<MethodRef> overriddenMethods;
  private final Set<MethodRef> calledMethods;
  private final Set<String> changedNames;

  /**
   * Precondition: cs.annotations, cs.typeAnnotations and cs.attributes must be non-null, since
   * isEmpty is called on them. interfaces and innerClassNames may be null and then become empty
   * lists.
   */
  DefaultClassDescriptor(final ClassMetadata cs) {
    super(cs.className, cs.context);
    this.modifiers = cs.getModifiers();
    this.version = cs.getVersion();
    this.superName = cs.getSuperName();
    this.sourceFile = cs.getSourceFile();
    // unmodifiableList is a read-only view, not a copy, so later changes to the collector's list
    // would show through here. The three sets below are instead copied into new HashSets.
    this.interfaces = cs.interfaces != null ? java.util.Collections.unmodifiableList(cs.interfaces) : java.util.Collections.emptyList();
    this.innerClassNames = cs.innerClassNames != null ? java.util.Collections.unmodifiableList(cs.innerClassNames) : java.util.Collections.emptyList();
    // isInner reports whether the collector had an inner-class list at all, not whether that list
    // has entries: an empty but non-null list still gives true.
    this.hasInnerClasses = cs.innerClassNames != null;
    // Copying the collector's delegate lets resolveDelegate return it without a registry lookup.
    this.delegate = cs.delegate;
    this.enclosingMethod = cs.getOuterClassName();
    this.signature = cs.signature;

    this.sourceInfo = cs.getSourceInfo();

    // Each table receives this descriptor as its owner, which is how LambdaInfo.getOwner and the
    // tables reach back to it.
    this.methods = new MethodTable(this, cs.methods);
    this.fields = new FieldTable(this, cs.fields);
    this.lambdas = new LambdaTable(this, cs.members);

    // Empty sources share the immutable empty set instead of allocating. Otherwise the elements
    // are copied, so later changes to the collector do not affect this descriptor.
    this.overriddenMethods = cs.annotations.isEmpty() ? java.util.Collections.emptySet() : java.util.Collections.unmodifiableSet(new HashSet(cs.annotations));
    this.calledMethods = cs.typeAnnotations.isEmpty() ? java.util.Collections.emptySet() : java.util.Collections.unmodifiableSet(new HashSet(cs.typeAnnotations));
    this.changedNames = cs.attributes.isEmpty() ? java.util.Collections.emptySet() : java.util.Collections.unmodifiableSet(new HashSet(cs.attributes));
  }

  @Override
  public int getModifiers() {
    return modifiers;
  }

  @Override
  public String getSuperName() {
    return superName;
  }

  @Override
  public String getSourceFile() {
    return sourceFile;
  }

  @Override
  public int getVersion() {
    return version;
  }

  @Override
  public List<String> getInterfaces() {
    return interfaces;
  }

  @Override
  public MethodTable getMethods() {
    return methods;
  }

  @Override
  public FieldTable getFields() {
    return fields;
  }

  @Override
  public LambdaTable getLambdas() {
    return lambdas;
  }

  @Override
  public boolean isInner() {
    return hasInnerClasses;
  }

  @Override
  public List<String> getInnerClassNames() {
    return innerClassNames;
  }

  @Override
  public String getEnclosingMethod() {
    return enclosingMethod;
  }

  @Override
  public String getSignature() {
    return signature;
  }

  @Override
  public Language getSourceInfo() {
    return sourceInfo;
  }

  @Override
  public Set<MethodRef> getOverriddenMethods() {
    return overriddenMethods;
  }

  @Override
  public Set<MethodRef> getCalledMethods() {
    return calledMethods;
  }

  @Override
  public Set<String> getChangedNames() {
    return changedNames;
  }
}
