// Stand-in for the JDeveloper platform class oracle.javatools.ui.balloon.Balloon (no registry serves it); JDeveloper hands in the real one.
// A balloon pop-up with a header and a text; its action listeners hear a click on it.
package oracle.javatools.ui.balloon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JPanel;

public class Balloon extends JPanel {
  public Balloon() {
    super(new BorderLayout());
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        ActionEvent event = new ActionEvent(Balloon.this, ActionEvent.ACTION_PERFORMED, "click");
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
          listener.actionPerformed(event);
        }
      }
    });
  }

  public void add(Component component, BalloonConstraint constraint) {
    super.add(component, constraint == BalloonConstraint.HEADER ? BorderLayout.NORTH : BorderLayout.CENTER);
  }

  public void addActionListener(ActionListener listener) {
    listenerList.add(ActionListener.class, listener);
  }
}
