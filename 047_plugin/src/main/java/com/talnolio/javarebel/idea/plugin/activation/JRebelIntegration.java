/*
 * Holds one application-wide JRebel client, built from the embedded JRebel path when the component
 * starts and rebuilt whenever refresh is called. getJRebel and getLicensing read whatever client
 * was built most recently.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class JRebelIntegration implements ApplicationComponent {

  private JRebel jRebel;

  public static JRebelIntegration getInstance() {
    return (JRebelIntegration) ApplicationManager.getApplication().getComponent(JRebelIntegration.class);
  }

  public void initComponent() {
    refresh();
  }

  public void refresh() {
    try {
      // If construction throws, the error is only logged and the previous client is kept, or null
      // if none was ever built.
      jRebel = new JRebelIntellij(new File(EmbeddedJRebelPath.getRebelPath()));
    } catch (Exception e) {
      RebelLog.error(e);
    }
  }

  public JRebelLicensing getLicensing() {
    return jRebel.getLicensing(JRebelConfiguration.getDefault());
  }

  public JRebel getJRebel() {
    return jRebel;
  }

  public void disposeComponent() {
    // After disposal, getJRebel returns null.
    jRebel = null;
  }

  @NotNull
  public String getComponentName() {
    return JRebelIntegration.class.getSimpleName();
  }
}
