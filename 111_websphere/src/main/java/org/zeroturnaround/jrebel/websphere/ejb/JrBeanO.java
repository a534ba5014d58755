package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Added to WebSphere's SessionBeanO by SessionBeanOCBP; the patched EJSContainer calls it on each
 * activation of the bean.
 */
public interface JrBeanO {

  /**
   * Injects the bean instance again when its injection targets were rebuilt after a reload.
   */
  void jrReinject();
}
