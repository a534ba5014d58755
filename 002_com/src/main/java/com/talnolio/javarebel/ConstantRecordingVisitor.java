package com.talnolio.javarebel;

/**
 * Writes every argument it receives into the shared HashBuilder before passing the call on, so the
 * hash follows the order of these calls.
 */
public class ConstantRecordingVisitor extends crp{

  private final HashBuilder recorder;

  public ConstantRecordingVisitor(crp cst, HashBuilder recorder){
    super(589824, cst);
    this.recorder = recorder;
  }

  @Override
  public void a(String str){
    this.recorder.writeString(str);
    super.a(str);
  }

  @Override
  public void b(String str){
    recorder.writeString(str);
    super.b(str);
  }

  @Override
  public void a(String str1, int x, String str2){
    // The int goes in before both strings. Reordering these writes changes every resulting hash.
    recorder.writeInt(x);
    recorder.writeStrings(new String[]{str1, str2});
    super.a(str1, x, str2);
  }

  @Override
  public void a(String str, int i, String... arr){
    recorder.writeStrings(new String[]{str});
    recorder.writeInt(i);
    recorder.writeStrings(arr);
    super.a(str, i, arr);
  }

  @Override
  public void b(String str, int i, String... arr){
    recorder.writeString(str);
    recorder.writeInt(i);
    recorder.writeStrings(arr);
    super.b(str, i, arr);
  }

  @Override
  public void c(String str){
    recorder.writeString(str);
    super.c(str);
  }

  @Override
  public void a(String str, String... arr){
    recorder.writeString(str);
    recorder.writeStrings(arr);
    super.a(str, arr);
  }

}
