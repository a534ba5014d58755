/*
 * Per-project service that holds the remoting settings and saves them in the workspace file. The
 * predicates and getProblems read the single RemotingState that getState hands out. loadState
 * copies loaded fields into that object instead of replacing it, so references taken earlier
 * through getState stay current.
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

  private RemotingState state;

  public ProjectState() {
    this.state = new RemotingState();
  }

  public static ProjectState getInstance(Project p)  {
    return ServiceManager.getService(p, ProjectState.class);
  }

  public boolean isReadyToRemote() {
    // Ready when encryption is off, or when a private key is stored; the public key is not checked
    // here.
    return isPrivateKeyGenerated() || !isSecure();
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

  // Gives null when no key is stored; any other decoding failure is logged and also gives null.
  public byte[] getPrivateKey() {
    try {
      return IoUtil.fromHex(state.getPrivateKey());
    } catch (NullPointerException e) {
      return null;
    } catch (Exception ex) {
      RebelLog.error(ex);
      return null;
    }
  }

  public RemotingState getState() {
    return state;
  }

  public void loadState(RemotingState state) {
    XmlSerializerUtil.copyBean(state, this.state);
  }

  // The two checks exclude each other, so at most one message results. The string is empty only
  // when encryption is on and both keys are set.
  public String getProblems() {
    StringBuilder strb = new StringBuilder();
    if (!state.isSecure()) {
      strb.append("Encryption is not enabled");
    }
    if (state.isSecure() && (state.getPrivateKey() == null || state.getPublicKey() == null)) {
      strb.append("Encryption is turned on, but key(s) are missing. See project settings: JRebel remoting.");
    }
    return strb.toString();
  }

}
