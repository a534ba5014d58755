package com.talnolio.javarebel;

/**
 * Visits the Module attribute of a module-info class: main class, packages, then requires,
 * exports, opens, uses and provides, and at last visitEnd. Each call goes on to the delegate mv
 * when there is one.
 */
public abstract class ModuleVisitor {

  protected final int api;

  protected ModuleVisitor mv;

  public ModuleVisitor(int api) {
    this(api, null);
  }

  public ModuleVisitor(int api, ModuleVisitor moduleVisitor) {
    this.api = api;
    this.mv = moduleVisitor;
  }

  public void visitMainClass(String mainClass) {
    if (mv != null) {
      mv.visitMainClass(mainClass);
    }
  }

  public void visitPackage(String packaze) {
    if (mv != null) {
      mv.visitPackage(packaze);
    }
  }

  public void visitRequire(String module, int access, String version) {
    if (mv != null) {
      mv.visitRequire(module, access, version);
    }
  }

  public void visitExport(String packaze, int access, String... modules) {
    if (mv != null) {
      mv.visitExport(packaze, access, modules);
    }
  }

  public void visitOpen(String packaze, int access, String... modules) {
    if (mv != null) {
      mv.visitOpen(packaze, access, modules);
    }
  }

  public void visitUse(String service) {
    if (mv != null) {
      mv.visitUse(service);
    }
  }

  public void visitProvide(String service, String... providers) {
    if (mv != null) {
      mv.visitProvide(service, providers);
    }
  }

  public void visitEnd() {
    if (mv != null) {
      mv.visitEnd();
    }
  }
}
