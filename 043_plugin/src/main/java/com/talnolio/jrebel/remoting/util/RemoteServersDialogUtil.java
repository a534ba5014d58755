package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

/**
 * The questions the remote server screens ask before they change the list of servers.
 */
public class RemoteServersDialogUtil {

  /** Shows a yes/no question and tells the answer. */
  public interface DeletionConfirmationDisplayer {
    boolean showDialogAndGetResult(String title, String questionText);
  }

  /**
   * Asks whether to remove the server from the list.
   *
   * @param projectLevel the server is removed from one project's servers only, not from the IDE's
   */
  public static boolean confirmDeletingServer(RemoteServerConfiguration server, boolean projectLevel, DeletionConfirmationDisplayer displayer) {
    String where = projectLevel ? "this project's remote servers" : "the remote servers of all projects";
    return displayer.showDialogAndGetResult("Remove remote server",
        "Remove " + server.getNameOrUrl() + " from " + where + "? JRebel stops synchronizing to it.");
  }
}
