package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generates a proxy for the visited class: a public class implementing the
 * class's mangled interface whose methods forward to static methods of the
 * locator class, plus stubs that throw for methods no longer present.
 */
public class ProxyClassWriter extends  ClassAdapter implements Opcodes  {

  private final String className;
 
  private final ClassInfoProvider provider;
  
  private final ClassDescriptor classInfo;
  
  private final Set methodKeys;

  private Map methods = new HashMap();

  private Map abstractMethods = new HashMap();

  
  

  public ProxyClassWriter(ClassVisitor cv, String className, ClassInfoProvider provider) {
    super(cv);
    this.className = className;

    this.provider  = provider;
    this.classInfo = this.provider.getClassInfo(className);
    this.methodKeys = new HashSet(provider.getClassInfo(className).getMethodKeys());
  }


  public void visit(int version, 
                    int access,  
                    String name,  
                    String signature,  
                    String superName,  
                    String[] interfaces) {
                    
    super.visit(version, 1, classInfo.getInternalName(), signature, "java/lang/Object", new String[] { NameMangler.interfaceName(className) });

    addConstructor();
    addSelector();
    addStaticSelector();
  }
  

  private void addStaticSelector() {
    // 4097: public synthetic
    CodeEmitter te = new CodeEmitter(4097, new MethodDescriptor("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, delegate);
    te.visitCode();
    Label label = new Label(); 
    te.visitLabel(label);
    te.visitJumpInsn(0, label);
    te.loadArgs();
    te.visitMethodInsn(184, classInfo.getLocatorClassName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    te.returnValue();
    te.visitMaxs(0, 0);
    te.visitEnd();
  }

  private void addSelector() {
    CodeEmitter te = new CodeEmitter(4097, new MethodDescriptor("__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, delegate);
    te.visitCode();
    Label label = new Label(); 
    te.visitLabel(label);
    te.visitJumpInsn(0, label);
    te.loadArgs();
    te.visitMethodInsn(184, classInfo.getLocatorClassName(), "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    te.returnValue();
    te.visitMaxs(0, 0);
    te.visitEnd();
    
  }

  private void addDispatchMethod(int access, String name, String desc, String signature, String[] exceptions) {
    methodKeys.remove(new MemberDescriptor(access, name, desc, exceptions));

    // instance methods get the mangled descriptor, static ones the mangled name
    if ((access & 8) == 0) {
      desc = DescriptorUtil2.mangle(className, desc);
    } else {
      name = NameMangler.mangle(name);
    }
    CodeEmitter te = new CodeEmitter(4097, new MethodDescriptor(name, desc), null, null, delegate);
    te.visitCode();
    Label label = new Label(); 
    te.visitLabel(label);
    te.visitJumpInsn(0, label);
    te.loadArgs();
    
    te.visitMethodInsn(184, classInfo.getLocatorClassName(), name, desc);
    te.returnValue();
    te.visitMaxs(0, 0);
    te.visitEnd();
    
    // write the predicate
    te = new CodeEmitter(4097, new MethodDescriptor(NameMangler.predicateName(name, desc), "()Z"), null, null, delegate);
    te.visitCode();
    label = new Label();
    te.visitLabel(label);
    te.visitJumpInsn(0, label);
    te.push(true);
    te.returnValue();
    te.visitMaxs(0, 0);
    te.visitEnd();
  }

  private void addConstructor() {
    MethodVisitor mv = delegate.visitMethod(4097, "<init>", "()V", null, null);
    mv.visitCode();
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(183, "java/lang/Object", "<init>", "()V");
    mv.visitInsn(177);
    mv.visitMaxs(1, 1);
    mv.visitEnd();
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    methods.put(SelectorUtil.key(name, desc), new MethodEntry(className, new MemberDescriptor(access, name, desc, exceptions)));
    // no dispatch for the static initializer or abstract methods
    if (name.equals("<clinit>") || (access & 0x400) != 0) return null;
    if (name.equals("<init>")) {
      addDispatchMethod(access, "__init__", desc, signature, exceptions);
      return null;
    }
    addDispatchMethod(access, name, desc, signature, exceptions);

    return null;
  }
  
  public void visitSourceFile(String source, String debug) {
    super.visitSourceFile("<generated>", debug);
  }

  static Class noSuchMethodClass;

  static Class selectorClass;

  public void visitEnd() {
    for (Iterator i = methodKeys.iterator(); i.hasNext(); ) {

      MemberDescriptor key = (MemberDescriptor) i.next();
      int access = key.getModifiers();
      String name = key.getName();
      String desc = key.getReturnType();
      if ((access & 8) == 0) {
        name = DescriptorUtil2.mangle(className, name);
      }
      else {
        desc = NameMangler.mangle(desc);
      }
      // write the method stub
      MethodVisitor mv = delegate.visitMethod(4097, desc, name, null, null);
      mv.visitCode();

      if (noSuchMethodClass == null) {
        try {
          noSuchMethodClass = Class.forName("com.talnolio.javarebel.fQ");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      if (selectorClass == null) {
        try {
          selectorClass = Class.forName("com.talnolio.javarebel.dj");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }        
      }
      
      mv.visitFieldInsn(178, 
        DescriptorUtil.toInternalName(noSuchMethodClass), 
        "NO_SUCH_METHOD",
        "L" + DescriptorUtil.toInternalName(selectorClass) + ";");
      mv.visitInsn(191);
      mv.visitMaxs(2, 1);
      mv.visitEnd();

      // write the predicate
      CodeEmitter te = new CodeEmitter(4097, new MethodDescriptor(NameMangler.predicateName(desc, name), "()Z"), null, null, delegate);
      te.visitCode();
      Label label = new Label(); 
      te.visitLabel(label);
      te.visitJumpInsn(0, label);
      te.push(false);
      te.returnValue();
      te.visitMaxs(0, 0);
      te.visitEnd();
    }

    classInfo.setMethods(methods);
    classInfo.setAbstractMethods(abstractMethods);

    super.visitEnd();
  }

  public AnnotationVisitor visitAnnotation(String anno, boolean visible) {
    return null;
  }

  public void visitAttribute(Attribute attr) {
    //Do nothing
  }

  public ContentStore visitField(int access, String name, String desc, String signature, Object value) {
    abstractMethods.put(SelectorUtil.key(name, desc), new MemberSignature(access, name, desc));
    return null;
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {}

  public void visitOuterClass(String owner, String name, String desc) {}

}
