/*
 * Runs a local HTTP server per project that answers notification requests and build-info requests.
 * On project startup, execute waits until the IDE leaves dumb mode and then starts the server held
 * by the project-level IdeaNotificationService. Disposing the service stops the server and closes
 * the build-info handler. Each service registers a generated server id in a static map of weak
 * project references, and getProjectFromServerId uses that map to turn an id back into a live
 * project.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.util.Disposer;
import com.talnolio.javarebel.idea.plugin.build.info.CompileTaskBuildInfoProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.build.info.ClosableRequestHandler;
import org.zeroturnaround.jrebel.ide.common.build.info.LongPollingBuildInfoHandler;
import org.zeroturnaround.jrebel.ide.common.build.info.NotImplementedBuildInfoHandler;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHTTPServer;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationProtocol;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationRequestHandler;

/**
 * Background task(service) that runs Notification server
 * <p/>
 * 1.) Create IdeaNotificationServer class
 * 2.) Create server socket
 * 3.) Start server socket in background
 * 4.) (PopupListener) Popup has link to listener server
 */
public class IdeaNotificationServer implements ProjectActivity {

  private static final Log log = Log.getInstance(IdeaNotificationServer.class);

  /**
   * Returns the project service, creating it on first call; creation builds the server but does
   * not start it.
   */
  private static IdeaNotificationService getInstance(Project project) {
    return project.getService(IdeaNotificationService.class);
  }

  public static class IdeaNotificationService implements Disposable {

    @NotNull
    private String getNewServerId(final Project project) {
      // The id is the project name followed by a random double, e.g. "demo0.4127…", so two
      // projects with the same name almost surely get different ids.
      String newServerId = project.getName() + Double.toString(Math.random());
      // Entries are never removed here. The weak reference lets the project be collected, and
      // getProjectFromServerId skips cleared or disposed projects.
      serverIdToProjectMap.put(newServerId, new WeakReference<>(project));

      return newServerId;
    }

    private final IDEPluginHTTPServer IDEPluginHTTPServer;
    private final ClosableRequestHandler buildInfoHandler;

    IdeaNotificationService(final Project project) {
      String serverId = getNewServerId(project);
      // The id is generated first so that NotificationProtocol and the server share the same id.
      buildInfoHandler = createBuildInfoHandler(project);
      // The delegator gets the notification handler first and the build-info handler second.
      RequestDelegator handler = new RequestDelegator(new RequestHandler[]{
          new NotificationRequestHandler(new NotificationProtocol(serverId)),
          buildInfoHandler
      });
      this.IDEPluginHTTPServer = new IDEPluginHTTPServer(serverId, handler);
    }

    @NotNull
    private ClosableRequestHandler createBuildInfoHandler(Project project) {
      // Chosen once at construction, so changing the setting later does not swap the handler of an
      // existing service.
      if (JRebelConfiguration.getDefault().allowBuildInfo().getValue()) {
        log.info("User is in 'ide-build-info'");
        CompileTaskBuildInfoProvider provider = CompileTaskBuildInfoProvider.getInstance(project);
        // The close action disposes the provider, which ties its lifetime to this service's
        // dispose.
        return new ClosableRequestHandler(new LongPollingBuildInfoHandler(provider), () -> {
          Disposer.dispose(provider);
        });
      }
      else {
        log.info("User is not in 'ide-build-info'");
        // The close action is empty because the not-implemented handler holds nothing to release.
        return new ClosableRequestHandler(new NotImplementedBuildInfoHandler(), () -> {
        });
      }
    }

    String getNotificationUrl() {
      return IDEPluginHTTPServer.getNotificationUrl();
    }

    /**
     * Called from execute once indexing is finished; until then the server is built but not
     * started.
     */
    void projectOpened() throws Exception {
      IDEPluginHTTPServer.start();
    }

    @Override
    public void dispose() {
      // Stops the server before closing the build-info handler.
      IDEPluginHTTPServer.stop();
      buildInfoHandler.close();
    }

  }

  /**
   * Shared by all projects; maps each generated server id to its project without keeping the
   * project alive.
   */
  private static Map<String, WeakReference<Project>> serverIdToProjectMap = new HashMap<>();

  @Override
  public Object execute(final Project project, final Continuation<? super Unit> continuation) {
    // Defers the start until dumb mode ends. Exceptions from the start are logged and not
    // rethrown, so the startup activity still completes.
    DumbService.getInstance(project).runWhenSmart(() -> {
      try {
        getInstance(project).projectOpened();
      }
      catch (Exception e) {
        log.error("Failed to start IDE HTTP server", e);
      }

    });
    return Unit.INSTANCE;
  }

  @Nullable
  public static Project getProjectFromServerId(final String serverId) {
    // Returns null alike for unknown ids, collected projects and disposed projects.
    WeakReference<Project> weakProject = serverIdToProjectMap.get(serverId);
    if (weakProject != null) {
      Project project = weakProject.get();
      if (project != null && !project.isDisposed()) {
        return project;
      }
    }
    return null;
  }

  @Nullable
  public static String getNotificationUrl(Project project) {
    return getInstance(project).getNotificationUrl();
  }

}
