package org.zeroturnaround.eclipse.util;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * The deployment URLs known in the workspace, each with a label shown beside it; kept in the core
 * plug-in's workspace preferences.
 */
public final class RemoteDeploymentURLsManager {

  private static final String KEY_PREFIX = "deploymentURL.";
  private static final RemoteDeploymentURLsManager instance = new RemoteDeploymentURLsManager();

  private final ScopedPreferenceStore labels = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.zeroturnaround.eclipse");

  public static RemoteDeploymentURLsManager getInstance() {
    return instance;
  }

  public void addDeploymentURLIfMissing(String url, String label) {
    if (!labels.contains(KEY_PREFIX + url)) {
      labels.setValue(KEY_PREFIX + url, label);
    }
  }

  /** The URL itself when it has no label. */
  public String getLabel(String url) {
    return labels.contains(KEY_PREFIX + url) ? labels.getString(KEY_PREFIX + url) : url;
  }

  public void commit() {
    try {
      labels.save();
    } catch (IOException e) {
      RebelLog.log(e);
    }
  }
}
