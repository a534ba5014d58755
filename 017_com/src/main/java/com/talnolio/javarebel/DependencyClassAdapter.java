/*
 * Scans a class file for the classes its methods reference and aborts the scan with
 * ReloadSignalException once one of them is found reset in its class entry. visit checks the
 * header name against the expected slash-separated name. Every method is then wrapped in a
 * DependencyMethodAdapter, which feeds each field and method owner to checkDependency. Each check
 * is bracketed by the reporter's enter and exit for the loader.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

class DependencyClassAdapter extends ClassAdapter {

  private final String className;
  private final LoaderContext listener;
  /**
   * Names whose lookup finished, whatever it found, so no owner is loaded twice per adapter.
   */
  private final Set checkedClasses = new HashSet();//<String>
  /**
   * Names being loaded right now. A load that throws leaves its name here, so later references to
   * it are skipped too.
   */
  private final Set classesInProgress = new HashSet();//<String>
  
  public DependencyClassAdapter(ClassVisitor cv, String className, LoaderContext listener) {
    super(cv);
    this.className = className;
    this.listener = listener;
  }
  
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (!this.className.equals(name)) {
      throw new ClassNameMismatchException(className, name);
    }
    
    // Refuses the scan while the reporter marks this class as already being instrumented in the
    // same loader.
    if (ReloadDependencyChecker.getReporter().isInstrumenting(className, listener.getClassLoader())) {
      throw new RebelClassDefNotFoundError(className); 
    }
    
    super.visit(version, access, name, signature, superName, interfaces);
  }
  
  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] clazzes) {
    return new DependencyMethodAdapter(this, super.visitMethod(access, name, desc, signature, clazzes));
  }

  private void checkDependency(String name) {
    if (ReloadDependencyChecker.getReporter().isInstrumenting(className, listener.getClassLoader())) {
      throw new RebelClassDefNotFoundError(className); 
    }

    ReloadDependencyChecker.getReporter().enter(name, listener.getClassLoader());
    try {
      // Self references, java/ classes and names already seen or in progress need no load.
      if (className.equals(name)) return;
      if (name.startsWith("java/")) return;
      if (checkedClasses.contains(name)) return;
      if (classesInProgress.contains(name)) return;
    
      try {
        classesInProgress.add(name);
        Class clazz = ReflectionMemberResolver.loadClassByName(listener, name);
        classesInProgress.remove(name);

        checkedClasses.add(name);
        if (clazz == null) return; // cannot determine

        RebelClassUtil.hasChanged(clazz);
        ClassFileEntry rebelTarget = RebelClassUtil.getRebelClass(clazz);

        // A reset entry means a dependency was reloaded. The unchecked signal unwinds through the
        // visitor chain to whoever started the scan.
        if (rebelTarget != null && rebelTarget.getReset()) {
          throw new ReloadSignalException(null);
        }
      } catch (ClassResolutionException e) {
        // cannot determine, do nothing
      } catch (LinkageError e) {
        // cannot determine, do nothing
      }
    } finally {
      ReloadDependencyChecker.getReporter().exit(name, listener.getClassLoader());
    }
  }
  
  /**
   * Bridge that lets DependencyMethodAdapter, a separate class, reach the private checkDependency.
   */
  static void checkDependencyOf(DependencyClassAdapter instance, String name) {
    instance.checkDependency(name);
  }
}
