/*
 * Callback run once per registered app during a registry pass; implementations may remove the app
 * being visited.
 */
package com.talnolio.javarebel;

interface RemotingAppVisitor2 {
  void visit(RemotingApp app);
}
