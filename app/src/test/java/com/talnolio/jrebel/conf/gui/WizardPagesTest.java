package com.talnolio.jrebel.conf.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigImpl;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.JavaVersion;
import com.talnolio.jrebel.conf.bus.wizard.Server;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateImpl;
import com.talnolio.jrebel.conf.gui.activation.ActivationPanel;
import com.talnolio.jrebel.conf.gui.activation.LicensePanel;
import com.talnolio.jrebel.conf.gui.agent.AgentPanel;
import com.talnolio.jrebel.conf.gui.application.ApplicationPanel;
import com.talnolio.jrebel.conf.gui.container.ServerManualPanel;
import com.talnolio.jrebel.conf.gui.container.ServerPanel;
import com.talnolio.jrebel.conf.gui.ide.IdePanel;
import com.talnolio.jrebel.conf.util.RebelUtil;

public class WizardPagesTest {

  /** The manual server page shows the guide of the chosen Java version and server, with the agent's path filled in. */
  @Test
  public void guideOfTheChosenServer() throws Exception {
    WizardState state = new WizardStateImpl();
    state.setJavaVersion(JavaVersion.V14);
    state.setServer(Server.WEBLOGIC_JAVA14);
    JEditorPane content = find(new ServerManualPanel(state), JEditorPane.class);
    String[] text = new String[1];
    for (int i = 0; i < 100 && (text[0] == null || !text[0].contains("Weblogic 7.x, 8.x")); i++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> text[0] = content.getText());
    }
    assertTrue(text[0], text[0].contains("Weblogic 7.x, 8.x") && text[0].contains(RebelUtil.getJRebelJar().getAbsolutePath()));
  }

  /** Each IDE, Maven, and server of each Java version's list has its guide beside the page that reads it. */
  @Test
  public void everyChoiceHasItsGuide() {
    for (Item ide : IDE.ALL) {
      assertNotNull(ide.getId(), ApplicationPanel.class.getResource(ide.getId() + "/index.html"));
    }
    assertNotNull(ApplicationPanel.class.getResource("maven/index.html"));
    for (Item ide : Arrays.asList(IDE.ECLIPSE, IDE.MYECLIPSE, IDE.INTELLIJ_8, IDE.INTELLIJ_10, IDE.NETBEANS)) {
      assertNotNull(ide.getId(), ServerManualPanel.class.getResource("ide/" + ide.getId() + ".html"));
    }
    WizardState state = new WizardStateImpl();
    for (Item java : JavaVersion.ALL) {
      state.setJavaVersion(java);
      for (Item server : state.getServersAvailable()) {
        String name = java.getId() + "/" + server.getId() + "/index.html";
        assertNotNull(name, ServerManualPanel.class.getResource(name));
      }
    }
  }

  /** The pages share the wizard's card panel, which is as wide as its widest page can shrink to. */
  @Test
  public void everyPageFitsTheWizardWindow() {
    WizardState state = new WizardStateImpl();
    NavigationContext navigation = new NavigationContextImpl(Arrays.asList("Activation", "License"), 0);
    // the wizard window is 1000 wide, the list of pages takes its left
    int width = 1000 - new LocationPanel(navigation).getPreferredSize().width;
    JPanel[] pages = {new ActivationPanel(navigation, state, WizardLaunchContext.NORMAL), new LicensePanel(state),
        new SelectPanel(state, true), new IdePanel(state), new ApplicationPanel(state), new ServerPanel(state),
        new AgentPanel(new AgentConfigImpl()), new FinishPanel()};
    for (JPanel page : pages) {
      assertTrue(page.getClass().getSimpleName() + " " + page.getMinimumSize().width, page.getMinimumSize().width <= width);
    }
  }

  private static <T> T find(Container container, Class<T> type) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      T found = child instanceof Container ? find((Container) child, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
