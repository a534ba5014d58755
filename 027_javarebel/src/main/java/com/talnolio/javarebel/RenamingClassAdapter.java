package com.talnolio.javarebel;

public final class RenamingClassAdapter
   extends ClassAdapter implements Opcodes
{
  public RenamingClassAdapter(ClassVisitor cv, String searchText, String replacement)
  {
    super(cv);
    this.searchText = searchText;
    this.replacement  = replacement;
  }

  public final void visit(int version, int access,
                          String name, String signature, String superName,
                          String[] interfaces)
  {
    // The class is always renamed to replacement and made public only. The name and the other
    // access flags passed in are dropped.
    cv.visit(version, ACC_PUBLIC, replacement,
                signature, superName, interfaces);
  }

  public final MethodVisitor visitMethod
    (int access, String name,
     String desc, String signature,
     String[] exceptions)
  {
    MethodVisitor mv = cv.visitMethod
      (access, name, replaceInDesc(desc), replaceInDesc(signature), exceptions);

    // abstract methods have no code to rewrite
    if (mv != null && (access & ACC_ABSTRACT) == 0)
    {
      mv = new RenamingMethodVisitor(this, mv);
    }
    return mv;
  }

  /**
   * indexOf and replace both match searchText literally, and replacement is inserted as is.
   * For example, "Foo" to "Bar" turns "(LFoo;)V" into "(LBar;)V".
   */
  String replaceInDesc(String name)
  {
    if (name == null || name.indexOf(searchText) == -1)
    {
      return name;
    }
    else
    {
      return name.replace(searchText, replacement);
    }
  }

  String searchText;
  final String replacement;
}
