package org.zeroturnaround.eclipse.properties;

/** Data handed to the project properties page when it is opened: whether to show the remoting URL field. */
public class JRebelPropertiesPageData {

  private final boolean focusRemotingUrl;

  public JRebelPropertiesPageData(boolean focusRemotingUrl) {
    this.focusRemotingUrl = focusRemotingUrl;
  }

}
