/*
 * Declaration order sets firing order: GRIFFIN_EAGER_CLASS_RELOAD listeners run first and
 * UNSPECIFIED listeners run last.
 */
package org.zeroturnaround.javarebel.service;

public enum ServiceRequestPriority {

  GRIFFIN_EAGER_CLASS_RELOAD, CDI, EJB, UNSPECIFIED

}
