package com.talnolio.javarebel.idea.plugin.settings.startup.pluto;

import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupInfoPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;

import org.zeroturnaround.jrebel.ide.common.pluto.ManualPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;

/**
 * Represents the "Run via Command Line script" tab.
 */
public final class RunViaCLIPanel extends ListPanel implements ManualPanel.Customer {

  /**
   * Parsed once when the class loads and shared by every instance of this panel.
   */
  private static final PlutoInfoContainer dataSource = new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt"));

  /**
   * Static so the user's selection survives after this panel is closed and rebuilt; it stays null
   * until saveCurrentPath first runs.
   */
  private static String[] savedPath;

  private final ManualPanel mpanel;

  /**
   * Constructor
   *
   * @param parent - the {@link StartupInfoPanel} that is the parent of this panel.
   */
  public RunViaCLIPanel(StartupInfoPanel parent) {
    super(parent);

    setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    setLayout(new BorderLayout());
    mpanel = new ManualPanel(Integer.MAX_VALUE, "Select your Java and target environment to generate the JRebel startup script.", dataSource, PlutoUtils.getOSName(), this);
    add(mpanel, BorderLayout.CENTER);
    // Restores the last saved selection, or the default local selection when nothing has been
    // saved yet.
    mpanel.selectPath(savedPath == null ? PlutoUtils.DEFAULT_SELECTION_LOCAL : savedPath);
    doLayout();
  }

  /**
   * Saves the current selection in the Java and environment options.
   *
   */
  @Override
  public void saveCurrentPath() {
    savedPath = mpanel.getSelectedPath();
  }

  /**
   * Pluto uses this method to format the generic JRebel summary information to
   * provide user understandable information regarding the options selected for Java
   * vm, target server, etc.  This information is displayed in the ManualPanel integral
   * to this GUI.
   *
   */
  @Override
  public Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String osName) {
    // The embedded agent path may be null, in which case a null File is passed on.
    String jrebelAgent = EmbeddedJRebelPath.getGriffinAgentPath();
    File agentFile = jrebelAgent == null ? null : new File(jrebelAgent);
    return PlutoUtils.createPropertiesCli(agentFile);
  }
}
