/*
 * Wraps the initialization of the IDE notifications factory as a PrivilegedAction; run delegates
 * to initIde and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.IDENotificationsFactory;

class IdeNotificationsInit implements PrivilegedAction {

  final JavaRebelBootstrap agent;

  IdeNotificationsInit(JavaRebelBootstrap agent) {
    this.agent = agent;
  }

  public Void initIde() {
    // Called only for its side effect; the instance is discarded.
    IDENotificationsFactory.getInstance();
    return null;
  }

  @Override
  public Object run() {
    return initIde();
  }
}
