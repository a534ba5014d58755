// Stand-in for the JDeveloper platform class oracle.javatools.ui.balloon.BalloonManager (no registry serves it); JDeveloper hands in the real one.
// Shows balloons beside one target component, each for a given time.
package oracle.javatools.ui.balloon;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.Timer;

public class BalloonManager {
  private final JComponent target;

  private BalloonManager(JComponent target) {
    this.target = target;
  }

  public static BalloonManager forTarget(JComponent target) {
    return new BalloonManager(target);
  }

  public void show(Balloon balloon, int millis) {
    final JWindow window = new JWindow();
    window.add(balloon);
    window.pack();
    window.setLocationRelativeTo(target);
    window.setVisible(true);
    Timer timer = new Timer(millis, e -> window.dispose());
    timer.setRepeats(false);
    timer.start();
  }
}
