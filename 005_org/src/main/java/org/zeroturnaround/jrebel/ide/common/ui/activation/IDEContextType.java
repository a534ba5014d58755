package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The program that the activation screens run in; it picks the links shown to the user.
 */
public enum IDEContextType {
  ECLIPSE,
  MYECLIPSE,
  RAD,
  IDEA,
  NETBEANS,
  JDEVELOPER,
  STANDALONE
}
