/*
 * Rewrites a class's visit events into a proxy shaped by stored class info: the header, the field
 * set and method access come from classInfo, not from the incoming bytes. visit must run first,
 * since it sets superChanged, which makes wrapMethod replace each wrapped body with a
 * superclass-changed error. Methods that no longer match the original are dropped, except
 * constructors, which are buffered and later merged into one switch-dispatched synthetic
 * constructor. pendingMethods starts with every indexed member and method and loses each one that
 * is visited or removed; visitEnd gives the leftovers generated stub bodies.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RedefinedProxyClass extends AbstractClassInstrumenter {

  private final ResourceContext2 config;
  private final ClassDescriptor3 overrides;
  private final ClassDescriptor3 classInfo;
  private final ClassFileEntry classData;
  private final FieldRegistry fieldRegistry;

  /**
   * Methods still lacking a body; whatever remains at visitEnd gets a generated stub.
   */
  private final Set pendingMethods   = new HashSet(); 
  /**
   * Constructors that differ from the original, recorded while visited and emitted together by
   * generateConstructor.
   */
  private final List constructorBuilders = new ArrayList();

  /**
   * Set in visit when the incoming superclass differs from the first class's; read by wrapMethod
   * and generateConstructor.
   */
  private boolean superChanged = false;
  private String newSuperName;

  public RedefinedProxyClass(ClassVisitor cv, String className, ResourceContext2 config, boolean modularClassLoader) {
    super(cv, className, config, modularClassLoader);

    this.config = config;
    classData = config.getResourceInfo();
    overrides = classData.getFirstClass();
    classInfo = classData.getClassInfo();
    fieldRegistry = new FieldRegistry(classInfo.getFields());

    pendingMethods.addAll(classInfo.getIndexedMembers()); 
    pendingMethods.addAll(classInfo.getMethods());
  }

  @Override
  protected MethodProxyStrategy createMethodGenerator() {
    return new RedefinedProxyVisitor(this);
  }

  /**
   * With a changed superclass the body becomes the error written through ErrorEmitter; otherwise
   * it goes through ProxyVerMethodVisitor.
   */
  private MethodVisitor wrapMethod(MethodVisitor cv, int access, String name, String desc) {
    if (superChanged) {
      return new ConditionalClassVisitor(cv, false, new ErrorEmitter(this, access, name, desc), null);
    }
    return new ProxyVerMethodVisitor(cv, this.internalName, config, access, name, desc);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    newSuperName = superName;
    if (!superName.equals(classData.getFirstClass().superClassName)) {
      superChanged = true;
    }
    // The header keeps the stored modifiers, superclass and interfaces; the incoming superName is
    // only remembered for the error message.
    super.visit(version, classInfo.modifiers, name, signature, classInfo.superClassName, classInfo.interfaces);
  }

  /**
   * Reports false whatever modularClassLoader value was passed to the constructor.
   */
  @Override
  protected boolean isModularLoader() {
    return false;
  }

  @Override
  public void visitEnd() {
    PerfTimer t = PerfTimer.createStopWatch("RedefinedProxyClassVisitor#visitEnd");
    try {

      generateStaticInitializer();


      // 0x200 is the JVM interface flag, so for classes each member left in cachedMembers is
      // removed before the stub loop and gets no stub.
      if ((classInfo.modifiers & 0x200) == 0) {
        for (Iterator i = cachedMembers.iterator(); i.hasNext();) {
          MethodInfo m = (MethodInfo)i.next();
          removeMethod(m.getAccess(), m.getName(), m.getDescriptor());
        }
      }

      fieldRegistry.applyTo(a_2);
      for (Iterator i = pendingMethods.iterator(); i.hasNext();) {
        MethodInfo m = (MethodInfo)i.next();
        MethodVisitor _cv = a_2.a(m.getAccess(), m.getName(), m.getDescriptor(), null, m.getExceptions());
        CodeEmitter mv = new CodeEmitter(m.getAccess(), new MethodDescriptor(m.getName(), m.getDescriptor()), _cv);

        // Abstract methods get no code, only visitEnd.
        if (!Modifier.isAbstract(m.getAccess())) {
          mv.visitCode();
          // Super invocation is skipped only for a constructor when fallback is needed and the
          // class version requires frames; any non-constructor always gets it.
          if (!"<init>".equals(m.getName()) || !JvmCapabilities.isFallbackNeeded() || !BytecodeEmitter.requiresFrames(classVersion)) {
            emitSuperInvocation(mv, m.getAccess(), m.getName(), m.getDescriptor());
          }
          // Constructors, static and private methods, and all methods when no selector generation
          // is required, get a body throwing NoSuchMethodError with internalName, a dot, the name
          // and the descriptor, e.g. a/B.m()V; the rest get a generated invocation.
          if ("<init>".equals(m.getName()) || Modifier.isStatic(m.getAccess()) || Modifier.isPrivate(m.getAccess()) || !requiresSelectorGeneration()) {
            emitSelectorCall(mv, 50001);
            mv.newInstance(TypeDescriptor.getType(NoSuchMethodError.class));
            mv.dup();
            mv.push(internalName + '.' + m.getName() + m.getDescriptor());
            mv.invokeConstructor(TypeDescriptor.getType(NoSuchMethodError.class), MethodDescriptor.getMethod("void <init>(String)"));
            mv.throwException();
          } else {
            emitInvocation(mv, m.getAccess(), m.getName(), m.getDescriptor());
          }
          mv.visitMaxs(0, 0);
        }
        mv.visitEnd();
      }
      super.visitEnd();

    } finally  {
      if (t != null) {
        t.stop();
      }
    }
  }

  /**
   * Frame local layouts for the generated constructor: errorArgs is declared at each switch target
   * and at the default case, and nullArgs is handed to LocalSlotInsertAdapter for each case body.
   */
  private static final Object[] errorArgs = BytecodeEmitter.frameLocals(Opcodes.g, 0, PROXY_INIT_DESC, new String[] {TypeDescriptor.getInternalName(JrFieldHolder.class)});
  private static final Object[] nullArgs  = BytecodeEmitter.frameLocals(null, 8, PROXY_INIT_DESC, new String[] {TypeDescriptor.getInternalName(JrFieldHolder.class)});

  /**
   * Merges the buffered constructors into one synthetic constructor with PROXY_INIT_DESC that
   * switches on a key argument. With none buffered, or when fallback is needed and frames are
   * required, the inherited constructor is generated instead.
   */
  protected void generateConstructor() {
    if (constructorBuilders.isEmpty() || (JvmCapabilities.isFallbackNeeded() && BytecodeEmitter.requiresFrames(classVersion))) {
      super.generateConstructor();
      return;
    }

    // 4097 is 0x1001, the public and synthetic access flags.
    int access = 4097;
    MethodVisitor _cv = a_2.a(access, "<init>", PROXY_INIT_DESC, null, null);

    CodeEmitter mv = new CodeEmitter(_cv, access, "<init>", PROXY_INIT_DESC);
    mv.visitCode();
    // With a changed superclass the constructor body is only the error throw.
    if (superChanged) {
      emitSuperChangedError(mv);
      mv.endMethod();
      return;
    }

    emitSuperInvocation(mv, access, "<init>", PROXY_INIT_DESC);
    BytecodeEmitter.emitOwnerReference(_cv, internalName, 4);

    Comparator comparator = new KeyComparator(this);
    // The TreeMap orders builders by ascending name-descriptor key, as lookupswitch needs sorted
    // match keys; two builders with equal keys share one entry and the later one wins.
    Map sortedBuilders = new TreeMap(comparator);
    for (Iterator i = constructorBuilders.iterator(); i.hasNext();) {
      nz b = (nz)i.next();
      sortedBuilders.put(new MethodInfo(b.b, b.a_13, b.b_2, (String[])b.a_2.toArray(new String[b.a_2.size()])), b);
    }

    // keySet and values iterate in the same key order, so index j in both lists, keys and labels
    // refers to the same constructor.
    List sortedKeys = new ArrayList(sortedBuilders.keySet());
    List sortedVisitors = new ArrayList(sortedBuilders.values());

    int[] keys = new int[sortedKeys.size()];
    Label[] labels = new Label[sortedKeys.size()];
    Label endLabel = new Label();

    for (int j = 0; j < labels.length; j++) {
      MethodInfo m = (MethodInfo)sortedKeys.get(j);
      keys[j] = m.getNameDescKey();
      labels[j] = new Label();
    }

    // All builders' h lists are replayed before the switch instruction, so none of that output
    // falls inside a case.
    for (int j = 0; j < labels.length; j++) {
      nz v = (nz)sortedVisitors.get(j);
      for (int k = 0; k < v.h.size(); k++) {
        nE sf = (nE)v.h.get(k);
        sf.a(_cv);
      }
    }

    // switch over the constructor key passed as the first argument
    mv.loadArg(1);
    mv.visitLookupSwitchInsn(endLabel, keys, labels);

    for (int j = 0; j < labels.length; j++) {
      MethodInfo mi = (MethodInfo)sortedKeys.get(j);
      mv.visitLabel(labels[j]);

      // Each case target is reached from the switch, so it declares the errorArgs frame first.
      _cv.a(-1, errorArgs.length, errorArgs, 0, FrameArrays.EMPTY);

      // The third argument is unpacked per the constructor's descriptor before its recorded body
      // is replayed.
      mv.loadArg(2);
      BytecodeEmitter.unpackArguments(mv, _cv, mi.getDescriptor(), 5);

      nz v = (nz)sortedVisitors.get(j);
      // The case body goes through wrapMethod with the builder's own access, name and descriptor;
      // then a_5 and each entry of i, which may be null, are replayed into it.
      MethodVisitor sup = wrapMethod(new LocalSlotInsertAdapter(new ReplacedInvokeAdapter(_cv, internalName, 4), 1, 4, 1, nullArgs), v.b, v.a_13, v.b_2);
      v.a_5.a(sup);

      int size = v.i == null ? 0 : v.i.size();
      for (int k = 0; k < size; k++) {
        nw va = (nw)v.i.get(k);
        va.a(sup);
      }
    }

    //default case
    mv.visitLabel(endLabel);
    // Unmatched keys reach the default case, which throws the NoSuchMethodError returned by
    // SelectorErrorResolver for this class name and key.
    _cv.a(-1, errorArgs.length, errorArgs, 0, FrameArrays.EMPTY);
    emitSelectorCall(mv, 65533);
    mv.push(internalName);
    mv.loadArg(1);
    mv.invokeStatic(TypeDescriptor.getType(SelectorErrorResolver.class), MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)"));
    mv.throwException();
    mv.endMethod();
  }

  /**
   * Constructors match when classInfo has one with the same descriptor; other methods need an
   * indexed original with the same static and private flags after toOriginalAccess, so a method
   * that became static no longer matches.
   */
  private boolean isSameAsOriginal(MethodInfo mi) {
    if ("<init>".equals(mi.getName())) {
      return classInfo.getConstructor(mi.getDescriptor()) != null;
    }

    MethodInfo original = classInfo.getIndexedMethodByKey(mi.getName(), mi.getDescriptor());
    if (original == null) {
      return false;
    }
    int originalAccess = BytecodeEmitter.toOriginalAccess(mi.getAccess(), false);

    return Modifier.isStatic(original.getAccess()) == Modifier.isStatic(originalAccess) &&
      Modifier.isPrivate(original.getAccess()) == Modifier.isPrivate(originalAccess);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    PerfTimer t = PerfTimer.createStopWatch("RedefinedProxyClassVisitor#visitMethod");
    try {

      MethodInfo mi = new MethodInfo(access, name, desc, exceptions);
      // The overrides entry, when present, replaces mi for the removals below and the
      // interface-abstract test.
      if (overrides.getIndexedMethodByKey(name, desc) != null) {
        mi = overrides.getIndexedMethodByKey(name, desc);
      }
      // A changed constructor is buffered and its visitor returned so its body is recorded; any
      // other changed method gets a null visitor and is dropped.
      if (!"<clinit>".equals(name) && !isSameAsOriginal(new MethodInfo(access, name, desc, exceptions))) {
        if ("<init>".equals(name)) {
          nz visitor = new nz(access, name, desc, signature, exceptions);
          constructorBuilders.add(visitor);
          return visitor;
        } else {
          return null;
        }
      }

      // Static initialisers keep the incoming access and exceptions; other methods take them from
      // classInfo.
      int returnAccess = ((name.equals("<clinit>")) ? access : classInfo.findMethod(name, desc).getAccess());
      String[] returnExceptions = ((name.equals("<clinit>")) ? exceptions : classInfo.findMethod(name, desc).getExceptions());
      // 0x100 is the native flag: native methods are emitted with adjusted access and no wrapping.
      if ((access & 0x100) != 0) {
        cachedMembers.remove(mi);
        pendingMethods.remove(mi);
        return super.visitMethod(BytecodeEmitter.adjustNativeAccess(access), name, desc, signature, returnExceptions);
      } else if (((classInfo.modifiers & 0x200) != 0) && ((mi.getAccess() & 0x400) != 0)) {
        cachedMembers.remove(mi);
        pendingMethods.remove(mi);
        MethodVisitor sup = super.visitMethod(returnAccess | 0x400, name, desc, signature, returnExceptions);
        if ((access & 0x400) != 0) {
          return sup;
        } else {
          return new TeeMethodVisitorAdapter(null, sup);
        }
      } else if (name.equals("<init>")) {
        pendingMethods.remove(mi);
        if (JvmCapabilities.isFallbackNeeded()) {
          return wrapMethod(super.visitMethod(returnAccess, name, desc, signature, returnExceptions), returnAccess, name, desc);
        } else {
          return wrapMethod(newMethodEntry(returnAccess, name, desc, signature, returnExceptions), returnAccess, name, desc);
        }
      } else if (name.equals("<clinit>")) {
        pendingMethods.remove(mi);
        return wrapMethod(createMethod(access, name, desc, signature, returnExceptions), access, name, desc);
      }

      // Ordinary methods leave cachedMembers here and pendingMethods in emitMethod, so visitEnd
      // neither removes nor stubs them.
      cachedMembers.remove(mi);

      return emitMethod(access, returnAccess, name, desc, signature, returnExceptions);

    } finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  private MethodVisitor emitMethod(int access, int returnAccess, String name, String desc, String signature, String[] returnExceptions) {
    MethodInfo mi = new MethodInfo(returnAccess, name, desc, returnExceptions);
    pendingMethods.remove(mi);
    return wrapMethod(newMethod(access, returnAccess, name, desc, signature, returnExceptions), returnAccess, name, desc);
  }

  /**
   * Names unknown to classInfo are ignored; otherwise the stored access replaces the argument, the
   * method leaves pendingMethods so it gets no stub, and it is passed to newField.
   */
  private void removeMethod(int access, String name, String desc) {
    MethodInfo mi = classInfo.getIndexedMethodByKey(name, desc);
    if (mi == null) {
      return;
    }
    access = mi.getAccess();
    MethodInfo _mi = (MethodInfo)new MethodInfo(access, name, desc);
    pendingMethods.remove(_mi);
    newField(access, name, desc);
  }

  /**
   * Every field's access is adjusted, classes get a second adjustment, and the registry returns
   * null for unknown names or mismatched static-ness or b_2.
   */
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    int newAccess = BytecodeEmitter.adjustFieldAccess(access);
    if ((classInfo.modifiers & 0x200) == 0) {
      newAccess = BytecodeEmitter.adjustClassFieldAccess(newAccess);
    }

    return fieldRegistry.addField(newAccess, name, desc, signature, value);
  }

  /**
   * Throws SuperClassChangedError with the dotted class name, the first class's superclass name
   * and the dotted new superclass name, e.g. a/b/C becomes a.b.C.
   */
  private void emitSuperChangedError(CodeEmitter mv) {
    emitSelectorCall(mv, 50001);
    mv.newInstance(TypeDescriptor.getType(SuperClassChangedError.class));
    mv.dup();
    mv.push(internalName.replace('/', '.'));
    mv.push(classData.getFirstClass().getSuperClassName());
    mv.push(newSuperName.replace('/', '.'));
    mv.invokeConstructor(TypeDescriptor.getType(SuperClassChangedError.class), MethodDescriptor.getMethod("void <init>(String,String,String)"));
    mv.throwException();
  }

  static void emitSuperChangedErrorFor(RedefinedProxyClass owner, CodeEmitter mv) {
    owner.emitSuperChangedError(mv);
  }

  static ClassDescriptor3 getClassInfo(RedefinedProxyClass owner) {
    return owner.classInfo;
  }

}
