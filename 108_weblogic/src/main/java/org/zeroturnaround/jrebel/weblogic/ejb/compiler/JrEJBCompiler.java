package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

/**
 * Added to WebLogic's EJB compiler by EJBCompilerCBP; the patched EJBDeployer keeps the compiler
 * that createEJBC returned and tells it about each reloaded class of its module.
 */
public interface JrEJBCompiler {

  void jrClassChanged(Class klass);
}
