package com.talnolio.javarebel;

/**
 * Writes every argument it receives into the shared HashBuilder before passing the call on, so the
 * hash follows the order of these calls.
 */
public class ConstantRecordingVisitor extends ModuleVisitor{

  private final HashBuilder recorder;

  public ConstantRecordingVisitor(ModuleVisitor cst, HashBuilder recorder){
    super(589824, cst);
    this.recorder = recorder;
  }

  @Override
  public void visitMainClass(String str){
    this.recorder.writeString(str);
    super.visitMainClass(str);
  }

  @Override
  public void visitPackage(String str){
    recorder.writeString(str);
    super.visitPackage(str);
  }

  @Override
  public void visitRequire(String str1, int x, String str2){
    // The int goes in before both strings. Reordering these writes changes every resulting hash.
    recorder.writeInt(x);
    recorder.writeStrings(new String[]{str1, str2});
    super.visitRequire(str1, x, str2);
  }

  @Override
  public void visitExport(String str, int i, String... arr){
    recorder.writeStrings(new String[]{str});
    recorder.writeInt(i);
    recorder.writeStrings(arr);
    super.visitExport(str, i, arr);
  }

  @Override
  public void visitOpen(String str, int i, String... arr){
    recorder.writeString(str);
    recorder.writeInt(i);
    recorder.writeStrings(arr);
    super.visitOpen(str, i, arr);
  }

  @Override
  public void visitUse(String str){
    recorder.writeString(str);
    super.visitUse(str);
  }

  @Override
  public void visitProvide(String str, String... arr){
    recorder.writeString(str);
    recorder.writeStrings(arr);
    super.visitProvide(str, arr);
  }

}
