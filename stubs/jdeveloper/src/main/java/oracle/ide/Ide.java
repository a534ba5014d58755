// Stand-in for the JDeveloper platform class oracle.ide.Ide (no registry serves it); JDeveloper hands in the real one.
// The IDE's main window parts: its toolbar and its status bar.
package oracle.ide;

import javax.swing.JToolBar;

public final class Ide {
  private static final JToolBar toolbar = new JToolBar();
  private static final StatusBar statusBar = new StatusBar();

  private Ide() {
  }

  public static JToolBar getToolbar() {
    return toolbar;
  }

  public static StatusBar getStatusBar() {
    return statusBar;
  }

  public static final class StatusBar {
    private final JToolBar toolbar = new JToolBar();

    public JToolBar getToolbar() {
      return toolbar;
    }
  }
}
