package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

/**
 * The IDE's entry to remoting: the remote server configurations of the workspace and its modules.
 */
public class IdeRemoting {

  private static final IdeRemoting instance = new IdeRemoting();

  private IdeRemoting() {
  }

  public static IdeRemoting getInstance() {
    return instance;
  }

  public RemoteServerConfigurations getConfigurations() {
    return RemoteServerConfigurations.getInstance();
  }
}
