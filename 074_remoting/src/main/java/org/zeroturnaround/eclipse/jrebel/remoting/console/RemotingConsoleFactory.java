package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

/**
 * Keeps the one remoting console of the workbench: finds it among the open consoles or adds it.
 */
public class RemotingConsoleFactory implements IConsoleFactory {

  public void openConsole() {
    RemotingConsoleImpl console = findOrCreateConsole();
    ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
  }

  public static synchronized RemotingConsoleImpl findOrCreateConsole() {
    IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
    for (IConsole console : manager.getConsoles()) {
      if (console instanceof RemotingConsoleImpl) {
        return (RemotingConsoleImpl) console;
      }
    }
    RemotingConsoleImpl console = new RemotingConsoleImpl();
    manager.addConsoles(new IConsole[] { console });
    return console;
  }
}
