/*
 * Holds the per-project remoting settings as an IDE persistent component stored in the workspace
 * file, and answers readiness questions about them. The IDE calls getState to save and loadState
 * to restore. loadState copies the bean properties into the existing RemotingState, so references
 * to it obtained earlier stay current. Keys are kept as hex strings, and getPrivateKey decodes
 * them to bytes.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.jrebel.remoting.util.IoUtil;

@State(
  name = "ProjectState",
  storages = {
          @Storage(
                  id = "javarebel",
                  file = "$WORKSPACE_FILE$"
          )
          }
)
public class ProjectState implements PersistentStateComponent<RemotingState> {

  private RemotingState state = new RemotingState();

  public static ProjectState getInstance(Project project) {
    return ServiceManager.getService(project, ProjectState.class);
  }

  // Needs a URL and, when encryption is on, a stored private key. For example, with encryption on,
  // no private key and a URL set, the result is false.
  public boolean isReadyToRemote() {
    return (isPrivateKeyGenerated() || !isSecure())
            && state.getUrl() != null;
  }

  public boolean isAutoSyncEnabled() {
    return state.isAutosync();
  }

  public boolean isPrivateKeyGenerated() {
    return state.getPrivateKey() != null;
  }

  public boolean isSecure() {
    return state.isSecure();
  }

  public byte[] getPrivateKey() {
    // Any decoding failure gives null; only failures other than NullPointerException are logged.
    try {
     return IoUtil.fromHex(this.state.getPrivateKey());
    } catch (NullPointerException e) {
      // The normal case when the private key has not been generated
      return null;
    } catch (Exception e) {
      RebelLog.error(e);
      return null;
    }
  }

  @Override
  public RemotingState getState() {
    return state;
  }

  @Override
  public void loadState(RemotingState state) {
    XmlSerializerUtil.copyBean(state, this.state);
  }
}
