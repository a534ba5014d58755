/*
 * Privileged action that creates the IDE notifications singleton through
 * IDENotificationsFactory.getInstance and returns null; the bootstrap runs it through
 * SecurityController during startup.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

class IdeNotificationsInitAction implements SecurityController.PrivilegedAction {

  final JavaRebelBootstrap owner;

  IdeNotificationsInitAction(JavaRebelBootstrap owner) {
    this.owner = owner;
  }

public Void initNotifications() {
      IDENotificationsFactory.getInstance();
      return null;
  }

  @Override
  public Object run() {
    return this.initNotifications();
  }
}
