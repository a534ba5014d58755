/*
 * Stream type that can receive an InjectionManager after creation, as addRebelWrapper does.
 */
package org.zeroturnaround.javarebel.integration.http;

public interface RebelOutputStream {

  void setInjectionManager(InjectionManager injectionMgr);

}
