/*
 * Writes the data of a module descriptor's directives (main class, packages, requires, exports,
 * opens, uses and provides) into a shared HashBuilder, then forwards each call unchanged to the
 * wrapped ModuleVisitor. HashingClassStructureVisitor.visitModule creates it with its own
 * collector, so module contents count toward the class hash.
 */
package com.talnolio.javarebel;

public class ConstantRecordingVisitor extends ModuleVisitor{

  private final HashBuilder recorder;

  public ConstantRecordingVisitor(ModuleVisitor moduleVisitor, HashBuilder recorder){
    super(Opcodes.ASM9, moduleVisitor);
    this.recorder = recorder;
  }

  @Override
  public void visitMainClass(String mainClass){
    this.recorder.writeString(mainClass);
    super.visitMainClass(mainClass);
  }

  @Override
  public void visitPackage(String packaze){
    recorder.writeString(packaze);
    super.visitPackage(packaze);
  }

  @Override
  public void visitRequire(String module, int access, String version){
    // Access is written before the module name and version, the same order
    // HashingClassStructureVisitor.visitModule uses for the module header.
    recorder.writeInt(access);
    recorder.writeStrings(new String[]{module, version});
    super.visitRequire(module, access, version);
  }

  @Override
  public void visitExport(String packaze, int access, String... modules){
    recorder.writeStrings(new String[]{packaze});
    recorder.writeInt(access);
    recorder.writeStrings(modules);
    super.visitExport(packaze, access, modules);
  }

  @Override
  public void visitOpen(String packaze, int access, String... modules){
    recorder.writeString(packaze);
    recorder.writeInt(access);
    recorder.writeStrings(modules);
    super.visitOpen(packaze, access, modules);
  }

  @Override
  public void visitUse(String service){
    recorder.writeString(service);
    super.visitUse(service);
  }

  @Override
  public void visitProvide(String service, String... providers){
    recorder.writeString(service);
    recorder.writeStrings(providers);
    super.visitProvide(service, providers);
  }

}
