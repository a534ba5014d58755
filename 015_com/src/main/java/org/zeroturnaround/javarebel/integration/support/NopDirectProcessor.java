/*
 * Implements every DirectProcessor call as a no-op that returns this same object. When a skipIf
 * guard in DirectProcessorImpl returns this instance, the rest of the chain is ignored and no
 * class or pool is touched. Its methods throw nothing, though they keep the interface's checked
 * exceptions in their signatures, so chained callers compile the same either way.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

class NopDirectProcessor implements CBPs.DirectProcessor {
  /**
   * The private constructor keeps INSTANCE as the only object of this class.
   */
  private NopDirectProcessor() {
  }
  /**
   * Holds no state, so one shared object serves every class being processed.
   */
  final static NopDirectProcessor INSTANCE = new NopDirectProcessor();

  /**
   * Guards also return this, so once skipping begins no later guard can turn edits back on.
   */
  @Override
  public CBPs.DirectProcessor skipIfNoField(String fldName) {
    return this;
  }

  @Override
  public CBPs.DirectProcessor skipIfNoMethod(String fldName) {
    return this;
  }

  @Override
  public CBPs.DirectProcessor skipIfNoClass(String className) {
    return this;
  }

  @Override
  public CBPs.DirectProcessor importPackage(String i) {
    return this;
  }

  @Override
  public CBPs.DirectProcessor importClass(Class<?> clazz) {
    return this;
  }

  @Override
  public CBPs.DirectProcessor addInterface(String i) throws NotFoundException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor addInterface(Class<?> i) throws NotFoundException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor addField(String i) throws CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor removeFinalFromField(String name) throws CannotCompileException {
    return this;
  }

  /**
   * Adds no logger field either, so code inserted later that uses that logger field is skipped
   * together with it.
   */
  @Override
  public CBPs.DirectProcessor addLoggerField(String name, String loggerName) throws CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor addMethod(String i) throws CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor addLocalVariableTo(String methodName, Class<?> typ, final String name, String i) throws CannotCompileException, NotFoundException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertAfterClinit(String i) {
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertBeforeLeafCtors(String i) throws CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertAfterLeafCtors(String i) throws CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertBefore(String methodName, String i) throws NotFoundException, CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertBefore(String methodName, CtClass[] params, String i) throws NotFoundException, CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor insertAfter(String methodName, String i) throws NotFoundException, CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor instrument(String methodName, ExprEditor ee) throws NotFoundException, CannotCompileException {
    return this;
  }

  @Override
  public CBPs.DirectProcessor instrumentAll(String methodName, ExprEditor ee) throws NotFoundException, CannotCompileException {
    return this;
  }

}
