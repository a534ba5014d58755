/*
 * Gathers what a class-file visitor reports about one class: version, access, super name,
 * interfaces, outer and inner classes, language, and a structure hash with its nearest super name.
 * It also keeps sets of overridden methods, called methods and changed attribute names. Fields,
 * methods and method details go into three collectors created in the constructor, each given this
 * object. ClassReloadVisitor and SignatureCollector call the setters during a parse, and the
 * getters then answer from that state, with null interface or inner-class lists reading back as
 * empty unmodifiable lists.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModule;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassMetadata extends ClassDescriptor implements MetadataCollector {
  
  final FieldCollector fields;
  final MethodCollector methods;
  final MethodDetailCollector methodDetails;
  private int version;
  private int access;
  private String outerClassName;
  /**
   * Stays null until addInnerClass records a first entry; hasInnerClasses relies on that.
   */
  List<String> innerClassNames;
  private Language language;
  String signatureHash;
  String nearestSuperName;
  private String superName;
  List<String> interfaces;

  public ClassMetadata(String className, ReloadModule module) {
    super(className, module);
    this.fields = new FieldCollector(this);
    this.methods = new MethodCollector(this);
    this.methodDetails = new MethodDetailCollector(this);
  }

  public DefaultClassDescriptor createDescriptor() {
    return new DefaultClassDescriptor(this);
  }

  @Override
  public FieldCollector getFields() {
    return fields;
  }

  @Override
  public MethodCollector getMethods() {
    return methods;
  }

  @Override
  public MethodDetailCollector getMethodDetails() {
    return methodDetails;
  }

  @Override
  public int getVersion() {
    return version;
  }

  @Override
  public String getSuperName() {
    return superName;
  }

  @Override
  public List<String> getInterfaces() {
    // Callers get a read-only view over the live list, not a copy.
    return interfaces != null ? Collections.unmodifiableList(interfaces) : Collections.<String>emptyList();
  }

  @Override
  public boolean hasInnerClasses() {
    return innerClassNames != null;
  }

  @Override
  public List<String> getInnerClassNames() {
    return innerClassNames != null ? Collections.unmodifiableList(innerClassNames) : Collections.<String>emptyList();
  }

  @Override
  public String getSignatureHash() {
    return signatureHash;
  }

  @Override
  public String getNearestSuperName() {
    return nearestSuperName;
  }

  @Override
  public int getAccess() {
    return access;
  }

  @Override
  public Language getLanguage() {
    return language;
  }

  @Override
  public String getOuterClassName() {
    // class files older than version 49 get the outer class derived from the name
    if (version < 49 && outerClassName == null) {
      // Before version 49 only the name is consulted: any method suffix is stripped, then an inner
      // class name yields its outer name in dotted form and any other name yields null.
      String name = MethodNames.stripMethodSuffix(className);
      if (ClassNames.isInnerClassName(name)) {
        return ClassNames.outerClassName(name).replace('/', '.');
      } else {
        return null;
      }
    }
    return outerClassName;
  }

  // start of setter methods
  public void setVersion(int version) {
    // Only the low 16 bits are kept, so a packed value of (3 << 16) | 52 = 196660 becomes 52, and
    // the < 49 test compares only those bits.
    this.version = version & 0xFFFF;
  }
  public void setInterfaces(List<String> interfaces) {
    this.interfaces = interfaces;
  }
  public void setSuperName(String superName) {
    this.superName = superName;
  }
  public void setAccess(int access) {
    this.access = access;
  }
  public void setSignature(String signatureHash, String nearestSuperName) {
    this.signatureHash = signatureHash;
    this.nearestSuperName = nearestSuperName;
  }
  public void addInnerClass(String name, String outerName, String innerName, int access) {
    if (name == null) return;
    String thisClassName = MethodNames.stripMethodSuffix(className);
    // An entry naming this class itself supplies the outer class, and the first value set wins.
    // Without an explicit outer name, one is cut from the text before the last '$', so a/B$C gives
    // a.B.
    if (name.equals(thisClassName)) {
      if (outerClassName != null) return;
      if (outerName == null && name.contains("$")) {
        outerName = StringUtils.substringBeforeLast(name, "$");
      }
      if (outerName != null) {
        this.outerClassName = outerName.replace('/', '.');
      }
    } else {
      // Entries for other classes are kept only when their outer name is absent or is this class
      // and their name passes ClassNames.isInnerClassName. The list is created on the first such
      // entry.
      if (outerName == null || outerName.equals(thisClassName)) {
        if (ClassNames.isInnerClassName(name)) {
          if (innerClassNames == null) innerClassNames = new CopiedList<String>();
          innerClassNames.add(name);
        }
      }
    }
  }
  public void setOuterClass(String outerName, String name, String signature) {
    // A null outerName changes nothing. A non-null one is stored in dotted form, and one equal to
    // this class's own name raises IllegalArgumentException.
    if (outerName != null) {
      outerClassName = outerName.replace('/', '.');
      if (className.equals(outerName)) {
        throw new IllegalArgumentException("Setting outer class of " + outerName + " to itself");
      }
    }
  }
  public void setDelegate(ClassDescriptor e) {
    delegate = e;
  }
  public void setLanguage(Language lang) {
    language = lang;
  }
  
  /**
   * These sets drop duplicates by MethodRef's equality, and an initial capacity of 1 keeps empty
   * sets small.
   */
  final Set<MethodRef> overriddenMethods = new HashSet<MethodRef>(1);
  final Set<MethodRef> calledMethods = new HashSet<MethodRef>(1);
  final Set<String> changedNames = new HashSet<String>(1);
  
  @Override
  public void addOverriddenMethod(String owner, String name, String desc) {
    overriddenMethods.add(new MethodRef(owner, name, desc));   
  }

  @Override
  public void addCalledMethod(String owner, String name, String desc) {
    calledMethods.add(new MethodRef(owner, name, desc));   
  }

  @Override
  public Set<MethodRef> getOverriddenMethods() {
    // The live sets are returned, so callers both see and can change the stored state.
    return overriddenMethods;
  }
  @Override
  public Set<MethodRef> getCalledMethods() {
    return calledMethods;
  }

  @Override
  public void addChangedName(String attrName) {
    changedNames.add(attrName);
  }

  @Override
  public Set<String> getChangedNames() {
    return changedNames;
  }
}
