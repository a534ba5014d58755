/*
 * Applies chained edits to one Javassist CtClass, compiling source snippets against the ClassPool
 * it was built with. Each edit changes the class in place and returns this, so calls can be
 * chained. The three skipIf guards check for a declared field, a declared method or a resolvable
 * class. On a miss they return the shared NopDirectProcessor, so every later call in the chain
 * does nothing, while edits made before the guard stay applied. Guards therefore belong at the
 * start of a chain.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

class DirectProcessorImpl implements CBPs.DirectProcessor {
  /**
   * Resolves types and holds the imports used when snippets are compiled; it is the caller's pool
   * object, so importPackage changes it for the caller too.
   */
  private ClassPool cp;
  private CtClass ctClass;
  DirectProcessorImpl(ClassPool cp, CtClass ctClass) {
    this.cp = cp;
    this.ctClass = ctClass;
  }

  @Override
  public CBPs.DirectProcessor skipIfNoField(String fldName) {
    try {
      // Only fields declared in this class count; an inherited field gives a miss.
      ctClass.getDeclaredField(fldName);
      return this;
    } catch (NotFoundException e) {
      return NopDirectProcessor.INSTANCE;
    }
  }

  @Override
  public CBPs.DirectProcessor skipIfNoMethod(String i) {
    try {
      // Matches by name alone, so any overload counts as present.
      ctClass.getDeclaredMethod(i);
      return this;
    } catch (NotFoundException e) {
      return NopDirectProcessor.INSTANCE;
    }
  }

  @Override
  public CBPs.DirectProcessor skipIfNoClass(String clsName) {
    // Asks the pool, so the answer depends on which class paths were appended to it.
    if (cp.getOrNull(clsName) == null) {
      return NopDirectProcessor.INSTANCE;
    } else {
      return this;
    }
  }

  @Override
  public CBPs.DirectProcessor importPackage(String i) {
    // Later snippets compiled in this pool may then use simple names from the package.
    cp.importPackage(i);
    return this;
  }

  @Override
  public CBPs.DirectProcessor addInterface(String ifaceClass) throws NotFoundException {
    // cp.get throws NotFoundException if the interface cannot be resolved, which stops the chain.
    ctClass.addInterface(cp.get(ifaceClass));
    return this;
  }

  @Override
  public CBPs.DirectProcessor addInterface(Class<?> i) throws NotFoundException {
    ctClass.addInterface(cp.get(i.getName()));
    return this;
  }

  @Override
  public CBPs.DirectProcessor addMethod(String i) throws CannotCompileException {
    // The source must be a full method declaration; it is compiled in the context of ctClass, and
    // bad source throws CannotCompileException.
    ctClass.addMethod(CtNewMethod.make(i, ctClass));
    return this;
  }

  @Override
  public CBPs.DirectProcessor addLocalVariableTo(String methodName, Class<?> typ, String name, String init) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod(methodName);
    // The variable is declared first so that the inserted assignment, and code inserted into the
    // method later, can refer to it. For name "t" and init "System.nanoTime()", the method then
    // starts with "t = System.nanoTime();".
    m.addLocalVariable(name, cp.get(typ.getName()));
    m.insertBefore(name + " = " + init + ";");
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertAfterClinit(String i) throws CannotCompileException {
    // Reuses the existing static initializer or creates an empty one, then appends the code at its
    // end.
    CtConstructor ctor = ctClass.makeClassInitializer();
    ctor.insertAfter(i);
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertAfterLeafCtors(String i) throws CannotCompileException {
    final CtConstructor[] ctors = ctClass.getConstructors();
    for (CtConstructor ctor : ctors) {
      // Only constructors that call super(...) rather than this(...) get the code, so it runs once
      // per object even when constructors delegate to each other.
      if (ctor.callsSuper()) {
        ctor.insertAfter(i);
      }
    }
    return this;
  }

  @Override
  public CBPs.DirectProcessor instrument(String methodName, ExprEditor ee) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod(methodName);
    // Edits only the first declared method with this name; instrumentAll below covers every
    // overload.
    m.instrument(ee);
    return this;
  }

  @Override
  public CBPs.DirectProcessor instrumentAll(String methodName, ExprEditor ee) throws NotFoundException, CannotCompileException {
    CtMethod[] ctMeth = ctClass.getDeclaredMethods(methodName);
    for (CtMethod m : ctMeth) {
      m.instrument(ee);
    }
    return this;
  }

  @Override
  public CBPs.DirectProcessor importClass(Class<?> clazz) {
    // Passes the full class name to importPackage, which Javassist also accepts as a single-class
    // import.
    cp.importPackage(clazz.getName());
    return this;
  }

  @Override
  public CBPs.DirectProcessor addField(String i) throws CannotCompileException {
    ctClass.addField(CtField.make(i, ctClass));
    return this;
  }

  @Override
  public CBPs.DirectProcessor removeFinalFromField(String fldName) {
    try {
      CtField f = ctClass.getDeclaredField(fldName);
      // Clears only the FINAL bit, so private final (0x12) becomes private (0x02). A missing field
      // is ignored and, unlike the skipIf guards, the chain continues.
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      return this;
    } catch (NotFoundException e) {
      return this;
    }
  }

  @Override
  public CBPs.DirectProcessor addLoggerField(String loggerName, String className) throws CannotCompileException {
    // className is placed inside a Java string literal, so it must not contain quotes or
    // backslashes.
    return addField("private final static org.zeroturnaround.javarebel.Logger " + loggerName + " = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + className + "\");");
  }

  @Override
  public CBPs.DirectProcessor insertBefore(String methodName, String i) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod(methodName);
    m.insertBefore(i);
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertBefore(String methodName, CtClass[] params, String i) throws NotFoundException, CannotCompileException {
    // The params array selects exactly one overload, unlike the name-only variant above.
    CtMethod m = ctClass.getDeclaredMethod(methodName, params);
    m.insertBefore(i);
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertAfter(String methodName, String i) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod(methodName);
    // The appended code runs on normal return from the first declared method with this name.
    m.insertAfter(i);
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertBeforeLeafCtors(String i) throws CannotCompileException {
    final CtConstructor[] ctors = ctClass.getConstructors();
    for (CtConstructor ctor : ctors) {
      if (ctor.callsSuper()) {
        // insertBeforeBody places the code after the super(...) call, so the superclass
        // constructor has already run.
        ctor.insertBeforeBody(i);
      }
    }
    return this;
  }

}
