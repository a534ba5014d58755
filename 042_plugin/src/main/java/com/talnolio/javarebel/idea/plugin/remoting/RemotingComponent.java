/*
 * Per-project component that lazily builds a RemotingEngine and feeds it file-system changes under
 * the project. Several public methods call ensureEngine() first. Once a server URL is stored and
 * IDEAProjectBuilder returns a project, it creates the engine and registers a listener that turns
 * create, change and delete events into engine actions. The engine, the listener and
 * serverResponding are the state the methods share. projectOpened may probe the server through
 * ServerStatusService, and disposeComponent unregisters the listener.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.InvalidVirtualFileAccessException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.talnolio.javarebel.idea.plugin.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingServerNotAvailableException;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**

 * Project component that is responsible of keeping track of the remote server
 * and passing file changes to the remoting engine. Checks the server status
 * when the project is opened.
 *
 */

public class RemotingComponent implements ProjectComponent {

  private Project ideaProject;
  private VirtualFileListener fileListener;
  private RemotingEngine engine;
  private ProjectState state;
  /**
   * Set from outside through setServerResponding; when true, synchronize skips its own
   * availability probe.
   */
  private boolean serverResponding;
  /**
   * The project base directory, passed to the engine with each file action.
   */
  private File root;
  private Logger log;

  public RemotingComponent(Project ideaProject) {
    this.log = new Logger();
    this.ideaProject = ideaProject;
    this.state = ProjectState.getInstance(ideaProject);
    this.root = new File(ideaProject.getBasePath());
  }

  /**
   * Make sure engine is ready to be used.
   */
  private void ensureEngine() {

    // Runs only while no engine exists and a URL is stored. After success the engine is reused,
    // and later URL changes go through setUrl rather than a rebuild.
    if (this.engine == null && state.getState().getUrl() != null) {
      try {
        com.talnolio.jrebel.remoting.Project project = IDEAProjectBuilder.build(ideaProject, log);
        if (project != null) {
          engine = new RemotingEngine(project, state, log);
          fileListener = createVirtualFileListener();
          // The listener is registered only together with a new engine, so file events start only
          // once an engine exists.
          ideaProject.getBaseDir().getFileSystem().addVirtualFileListener(fileListener);
        }
        // With encryption on, the stored private key, decoded from hex, is handed to the built
        // project.
        if (this.state.isSecure()) {
          byte[] key = this.state.getPrivateKey();
          if (key != null) {
            project.setPrivateKey(key);
          }
        }
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * Synchronise workspace and remoting server.
   *
   * @throws RemotingIllegalStateException        Remoting is not ready for use
   * @throws RemotingServerNotAvailableException  Server did not respond
   */
  public void synchronize() throws RemotingIllegalStateException, RemotingServerNotAvailableException {
    this.ensureEngine();
    if (engine == null) {
      throw new RemotingIllegalStateException(state.getProblems());
    }
    // A server already known to respond skips the network check.
    if (!serverResponding) {
      if (!engine.isServerAvailable())
        throw new RemotingServerNotAvailableException("Server is not responding");
    }
    // Readiness is checked after the server probe, so an unreachable server is reported before a
    // key problem.
    if (state.isReadyToRemote()) {
      engine.scheduleSynchronizationTrigger();
    } else {
      throw new RemotingIllegalStateException(state.getProblems());
    }
  }

  public void refreshPrivateKey() {
    // Without an engine there is nothing to refresh; building one reads the current key instead.
    if (engine != null) engine.refreshPrivateKey();
    else ensureEngine();
  }

  public void setServerResponding(boolean value) {
    serverResponding = value;
  }

  /**
   * Set url for server.
   *
   * @param url Url.
   */
  public void setUrl(URL url) {
    this.ensureEngine();
    if (engine != null)
      engine.setURL(url);
  }

  /**
   * A NullPointerException from a missing engine or from inside the engine is logged as a warning,
   * and the event is dropped.
   */
  private void addActionIfPossible(VirtualFile file, OpType type) {
    this.ensureEngine();
    try {
      engine.addActionIfPossible(file, type, root);
    } catch (NullPointerException e) {
      log.warn(e.getMessage());
    }
  }

  /**
   * @return true if corresponding server is available.
   */
  public boolean isServerAvailable() {
    this.ensureEngine();
    // With no engine, for example without a URL or after a failed project build, the server counts
    // as unavailable.
    if (engine == null) return false;
    return engine.isServerAvailable();

  }

  public void projectOpened() {
    // Do nothing if url is not specified.
    if (state.getState().getUrl() == null) {
      return;
    }
    // Do nothing if it's not JR project.
    if (RebelXmlUtils.findRebelXMLSourceDir(ideaProject) == null) {
      new JRebelPopup("No rebel.xml found from project sources");
      return;
    }
    this.ensureEngine();
    log.debug(state.getProblems());
    // The server is probed at opening only when remoting is ready and auto-sync is on; the outcome
    // is shown as a popup.
    if (state.isReadyToRemote() && state.isAutoSyncEnabled()) {
      ServerStatusService.getStatus(this, new ServerStatusAction() {
        public void onServerResponse() {
          new JRebelPopup("Server responded. Remoting is enabled!", 7000);
        }

        public void onServerError() {
          new JRebelPopup("Server did not respond. ", 7000, JRebelPopup.BAD_COLOR);
        }
      });
    }
  }

  public void projectClosed() {
  }

  public void initComponent() {
  }

  /**
   * The listener is removed while ideaProject is still set, since the file system is reached
   * through it.
   */
  public void disposeComponent() {
    if (ideaProject != null) {

      if (fileListener != null) {
        ideaProject.getBaseDir().getFileSystem().removeVirtualFileListener(fileListener);
      }

      ideaProject = null;
    }
    engine = null;
    fileListener = null;
    state = null;
  }

  @NotNull
  public String getComponentName() {
    // GenerateRebelRemoteService looks this component up by this name.
    return "remoting";
  }

  private VirtualFileListener createVirtualFileListener() {
    return new VirtualFileListener() {
      public void propertyChanged(VirtualFilePropertyEvent virtualFilePropertyEvent) {
      }

      public void contentsChanged(VirtualFileEvent virtualFileEvent) {
        // Locks the listener object, so its handlers run one at a time.
        synchronized (this) {
          addActionIfPossible(virtualFileEvent.getFile(), OpType.fileModified);
        }
      }

      public void fileCreated(VirtualFileEvent virtualFileEvent) {
        synchronized (this) {
          VirtualFile file = virtualFileEvent.getFile();
          createFile(file);
        }
      }


      // The parent is reported first, then its children recursively, so every file inside a
      // created directory is reported too.
      private void createFile(VirtualFile file) {
        addActionIfPossible(file, OpType.fileAdded);
        if (file.isDirectory()) {
          for (VirtualFile f : file.getChildren()) {
            createFile(f);
          }
        }
      }

      public void fileDeleted(VirtualFileEvent virtualFileEvent) {
        synchronized (this) {
          VirtualFile file = virtualFileEvent.getFile();
          deleteFile(file);
        }
      }

      // Children are reported before the directory itself, and the directory's own delete is still
      // added after a failed child walk.
      private void deleteFile(VirtualFile file) {
        if (file.isDirectory()) {
          try {
            for (VirtualFile f : file.getChildren()) {
              deleteFile(f);
            }
          } catch (InvalidVirtualFileAccessException e) {
            //this may happen, if directory is deleted. So let's debug it, but not more!
            RebelLog.debug(e);
          }
        }
        addActionIfPossible(file, OpType.fileDeleted);
      }

      public void beforePropertyChange(VirtualFilePropertyEvent virtualFilePropertyEvent) {
      }

      public void beforeContentsChange(VirtualFileEvent virtualFileEvent) {
      }

      public void beforeFileDeletion(VirtualFileEvent virtualFileEvent) {
      }

      public void beforeFileMovement(VirtualFileMoveEvent virtualFileMoveEvent) {
      }

      // Moves, copies and property changes produce no remote action.
      public void fileMoved(VirtualFileMoveEvent virtualFileMoveEvent) {
      }

      public void fileCopied(VirtualFileCopyEvent virtualFileCopyEvent) {
      }
    };
  }
}
