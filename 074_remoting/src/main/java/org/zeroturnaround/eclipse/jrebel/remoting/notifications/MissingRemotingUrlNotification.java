/*
 * Supplies the title and link text for the popup shown when a project lacks a deployment URL; the
 * base class renders it and opens project properties on a link click.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;

public class MissingRemotingUrlNotification extends RemotingUrlNotification {

  public MissingRemotingUrlNotification(IProject project) {
    super(project);
  }

  @Override
  public String getTitle() {
    return "Missing deployment url for " + project.getName();
  }

  @Override
  protected String getText() {
    String txt = "Cannot synchronize the project to the server without the application's deployment url.\n\n";
    txt += "Please enter the <a>deployed app's url</a>.";
    return txt;
  }

}
