/*
 * Collects what a class-file parse reports about one class: field, method, annotation and lambda
 * registries, header data set through the setters, and references received as a
 * CallRecordingListener. The registries are created with the object and keep the same instance for
 * its whole life. InnerClasses entries arrive through addInnerClass and fill either the outer
 * class name or the inner list, depending on whether an entry names this class. Getters return the
 * live sets rather than copies, so callers see later additions.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.talnolio.reload.MarkerContext;

public class ClassInfo2 extends ClassChange implements CallRecordingListener {

  /**
   * Each registry is passed this object as its owner, apart from the annotation registry, which
   * takes none.
   */
  final FieldRegistry fieldRegistry = new FieldRegistry(this);
  final MemberIndexBuilder methodIndex = new MemberIndexBuilder(this);
  final CallSiteRegistry callSiteRegistry = new CallSiteRegistry();
  final MethodRegistry methodRegistry = new MethodRegistry(this);

  private int version;
  private int access;
  private String outerClassName;
  List<String> innerClasses;
  private Language moduleInfo;
  private String sourceFile;
  List<String> permittedSubclasses;
  String enclosingMethodName;
  Set<String> interfaceNames = new HashSet<String>();
  Set<String> superTypeNames = new HashSet<String>();

  public ClassInfo2(String name, MarkerContext markerContext) {
    super(name, markerContext);
  }

  public ClassInfoImpl newBuilder() {
    return new ClassInfoImpl(this);
  }

  @Override
  public FieldRegistry getFields() {
    return fieldRegistry;
  }

  @Override
  public MemberIndexBuilder getMethods() {
    return methodIndex;
  }

  @Override
  public CallSiteRegistry getAnnotations() {
    return callSiteRegistry;
  }

  @Override
  public MethodRegistry getLambdas() {
    return methodRegistry;
  }

  @Override
  public int getVersion() {
    return version;
  }

  @Override
  public String getSuperClassName() {
    return sourceFile;
  }

  @Override
  public List<String> getInterfaceNames() {
    return permittedSubclasses != null
        ? Collections.unmodifiableList(permittedSubclasses)
        : Collections.<String>emptyList();
  }

  @Override
  public boolean hasSignature() {
    return innerClasses != null;
  }

  @Override
  public List<String> getExceptions() {
    return innerClasses != null
        ? Collections.unmodifiableList(innerClasses)
        : Collections.<String>emptyList();
  }

  @Override
  public int getAccess() {
    return access;
  }

  @Override
  public Language getClassData() {
    return moduleInfo;
  }

  @Override
  public String getSourceFile() {
    // class files older than version 49 get the outer class from the class name
    if (version < Opcodes.V1_5 && outerClassName == null) {
      // The class name is converted to slash form before ClassUtil checks it, and the result is
      // turned back to dotted form.
      String internalName = ClassUtil.toInternalName(className);
      if (ClassUtil.isInnerClassName(internalName)) {
        return ClassUtil.outerName(internalName).replace('/', '.');
      }
      return null;
    }
    return outerClassName;
  }

  public void setVersion(int version) {
    // ASM packs the minor version into the high 16 bits, so for example (3 << 16) | 52 is stored
    // as 52, and getSourceFile compares against that.
    this.version = version & 0x0000FFFF; // keep only the major version
  }

  public void setPermittedSubclasses(List<String> names) {
    this.permittedSubclasses = names;
  }

  public void setSourceFile(String sourceFileName) {
    this.sourceFile = sourceFileName;
  }

  public void setAccess(int access) {
    this.access = access;
  }

  /**
   * Handles one InnerClasses entry. An entry for this class itself sets the outer class name.
   * Entries for other classes are kept only when their outer is this class or unknown and
   * ClassUtil treats the name as inner.
   */
  public void addInnerClass(String innerClassName, String outerClassName, String simpleName, int innerClassFlags) {
    if (innerClassName == null) return;
    String name = ClassUtil.toInternalName(className);
    if (innerClassName.equals(name)) {
      // Only the first self-entry that yields an outer name counts; later ones are ignored.
      if (this.outerClassName != null) return;
      // A self-entry without an outer name falls back to the text before the last '$' when
      // ClassUtil does not treat the name as inner. For example, "a/B$C" gives "a/B", which is
      // stored as "a.B".
      if (outerClassName == null && innerClassName.contains("$")) {
        if (ClassUtil.isInnerClassName(innerClassName)) {
          outerClassName = ClassUtil.outerName(innerClassName);
        } else {
          outerClassName = StringUtils.substringBeforeLast(innerClassName, "$");
        }
      }
      if (outerClassName != null) {
        this.outerClassName = outerClassName.replace('/', '.');
      }
    } else {
      // Entries are compared in slash form, and those nested in some other named class are
      // dropped.
      if (outerClassName != null && !outerClassName.equals(name)) return;
      if (!ClassUtil.isInnerClassName(innerClassName)) return;
      // The list is created lazily, so it stays null until an entry qualifies, and the getters
      // above depend on that null.
      if (innerClasses == null) {
        innerClasses = new ArrayList<String>();
      }
      innerClasses.add(innerClassName);
    }
  }

  public void setOuterClass(String owner, String localName, String descriptor) {
    if (owner != null) {
      // The owner is stored in dotted form, and the self-check compares the raw owner against
      // className.
      outerClassName = owner.replace('/', '.');
      if (className.equals(owner))
        throw new IllegalArgumentException("Setting outer class of " + owner + " to itself");
    }
  }

  public void setModuleInfo(Language language) {
    this.moduleInfo = language;
  }

  @Override
  public String getSignature() {
    return enclosingMethodName;
  }

  public void setEnclosingMethodName(String methodName) {
    this.enclosingMethodName = methodName;
  }

  @Override
  public Set<String> getPublicNames() {
    // This is the live set, not a copy.
    return interfaceNames;
  }

  public void addInterfaceName(String internalName) {
    interfaceNames.add(internalName);
  }

  @Override
  public Set<String> getDeclaredNames() {
    return superTypeNames;
  }

  public void addSuperTypeName(String internalName) {
    superTypeNames.add(internalName);
  }

  /**
   * HashSets, so a reference repeated during one parse is kept once whenever Dependency equality
   * matches it.
   */
  final Set<Dependency> incomingDependencies = new HashSet<Dependency>(1);
  final Set<Dependency> outgoingDependencies = new HashSet<Dependency>(1);
  final Set<String> annotationNames = new HashSet<String>(1);


  /** Field references; isIncludedMethod looks them up (ReloadBase, for fields). */
  @Override
  public void onFieldReference(MemberReference field) {
    // Field references fill incomingDependencies, which getInstrumentedRefs returns.
    incomingDependencies.add(new Dependency(field.getOwner(), field.getName(), field.getDescriptor(), field.isSpecial()));
  }


  /** Method references; isExcludedMethod looks them up (ReloadBase, for methods). */
  @Override
  public void onMethodReference(MemberReference method) {
    // Method references fill outgoingDependencies, which getExcludedRefs returns.
    outgoingDependencies.add(new Dependency(method.getOwner(), method.getName(), method.getDescriptor(), method.isSpecial()));
  }

  @Override
  public Set<Dependency> getInstrumentedRefs() {
    return incomingDependencies;
  }

  @Override
  public Set<Dependency> getExcludedRefs() {
    return outgoingDependencies;
  }

  @Override
  public void onExceptionType(String className) {
    // Exception type names collect here and are read back through getLinkedNames.
    annotationNames.add(className);
  }

  @Override
  public Set<String> getLinkedNames() {
    return annotationNames;
  }
}
