/*
 * Gives each open project its own notification server, keyed by a generated id that a static map
 * resolves back to the project. The constructor creates the id and fetches the server,
 * projectOpened starts it, projectClosed stops it, and disposeComponent drops the id from the map.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

public class IdeaNotificationServer implements ProjectComponent {

  private static final Log log = Log.getInstance(IdeaNotificationServer.class);

  /**
   * Static and shared by every instance, so code holding only a server id can find its project;
   * entries are added in getNewServerId and removed in disposeComponent.
   */
  private static Map<String, Project> serverIdToProjectMap = new HashMap<String, Project>();
  private NotificationServer notificationServer;
  private String serverId;

  public IdeaNotificationServer(Project project) {
    // The id is registered in the map before the server is fetched, so both use the same key.
    serverId = getNewServerId(project);
    notificationServer = NotificationServer.getInstance(serverId);
  }

  public static Project getProjectFromServerId(String serverId) {
    return serverIdToProjectMap.get(serverId);
  }

  private String getNewServerId(Project project) {
    // Project name followed by a random double, for example "demo0.7345..."; two projects with the
    // same name get different keys unless the random values match.
    String newKey = project.getName() + Double.toString(Math.random());
    serverIdToProjectMap.put(newKey, project);
    return newKey;
  }

  public String getNotificationUrl() {
    return notificationServer.getNotificationUrl();
  }

  public void projectOpened() {
    notificationServer.start();
  }

  public void projectClosed() {
    notificationServer.stop();
  }

  public void initComponent() {
    log.debug("IdeaNotificationServer.initComponent");
  }

  public void disposeComponent() {
    log.debug("IdeaNotificationServer.disposeComponent");
    // Only the map entry is removed here; stopping the server is left to projectClosed.
    serverIdToProjectMap.remove(serverId);
  }

  @NotNull
  public String getComponentName() {
    return "IdeaNotificationServer";
  }

}
