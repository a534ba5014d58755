/*
 * Supplies the title and text for the popup asking for a project's deployment URL after remoting
 * is enabled, with server start instructions.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;

public class RemotingUrlNeededNotification extends RemotingUrlNotification {

  public RemotingUrlNeededNotification(IProject project) {
    super(project);
  }

  @Override
  public String getTitle() {
    return "Remoting enabled for " + project.getName();
  }

  @Override
  protected String getText() {
    String txt = "Start your server with -Drebel.remoting_plugin=true and deploy the project (must include rebel.xml and rebel-remote.xml).\n\n";
    // Only the text between <a> and </a> becomes the clickable part of the base class's Link
    // widget.
    txt += "Enter the <a>deployed app's url</a> and you can start synchronizing your workspace to the server.";
    return txt;
  }

}
