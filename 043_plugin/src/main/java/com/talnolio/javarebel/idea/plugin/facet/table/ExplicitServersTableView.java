/*
 * Builds the server-selection UI for one module. The constructor chooses once between an italic
 * message label, used when the module's explicit server list is empty, and a checkbox table. The
 * three public methods forward to whichever wrapper was chosen, so callers never test which case
 * applies.
 */
package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.ScrollPaneFactory;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.awt.Component;
import java.awt.Font;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.zeroturnaround.common.Pair;

public class ExplicitServersTableView {

  private final ExplicitServersComponentWrapper content;

  public ExplicitServersTableView(IdeModule module) {
    List<Pair<RemoteServerConfiguration, Boolean>> servers = RemoteServerConfigurations.getInstance().getExplicitServersListForUI(module);
    // The choice is fixed at construction, so servers configured later appear only in a newly
    // created view.
    if (servers.isEmpty()) {
      content = new NoExplicitServers();
    } else {
      content = new HasExplicitServers(servers);
    }
  }

  public Component getComponentForUI() {
    return content.createComponent();
  }

  public List<RemoteServerConfiguration> getSelectedServers() {
    return content.getSelectedServers();
  }

  public JComponent getDisableableComponent() {
    return content.getDisableableComponent();
  }

  private interface ExplicitServersComponentWrapper {
    public List<RemoteServerConfiguration> getSelectedServers();

    public Component createComponent();

    public JComponent getDisableableComponent();
  }

  private static class NoExplicitServers implements ExplicitServersComponentWrapper {
    private final JComponent component = new JLabel("<html>You have no JRebel remote servers configured. Add servers via Settings > JRebel > Remote Servers.</html>");

    private NoExplicitServers() {
      // Derives an italic copy of the label's current font, keeping its family and size.
      component.setFont(component.getFont().deriveFont(Font.ITALIC));
    }

    public List<RemoteServerConfiguration> getSelectedServers() {
      // With no table nothing can be selected, so callers get an empty immutable list.
      return Collections.emptyList();
    }

    public Component createComponent() {
      return component;
    }

    public JComponent getDisableableComponent() {
      return component;
    }
  }

  private static class HasExplicitServers implements ExplicitServersComponentWrapper {
    private final ExplicitServersTableModel explicitServersTableModel;
    private final JComponent component;

    private HasExplicitServers(List<Pair<RemoteServerConfiguration, Boolean>> servers) {
      explicitServersTableModel = new ExplicitServersTableModel(servers);
      component = new ExplicitServersTable(explicitServersTableModel);
      component.setName("jrebel.servers.table");
    }

    public List<RemoteServerConfiguration> getSelectedServers() {
      return explicitServersTableModel.getEnabledServers();
    }

    public Component createComponent() {
      // Each call wraps the same table in a new scroll pane; a Swing component has only one
      // parent, so a second call moves the table out of the first pane.
      return ScrollPaneFactory.createScrollPane(component);
    }

    public JComponent getDisableableComponent() {
      // Returns the bare table rather than the scroll pane, so disabling it acts on the table
      // itself.
      return component;
    }
  }
}
