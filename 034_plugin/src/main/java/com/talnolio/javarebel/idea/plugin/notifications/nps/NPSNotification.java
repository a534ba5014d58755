/*
 * Builds a small borderless window, owned by a parent frame, that asks for a 0 to 10 rating and
 * reports when it closes. The constructor lays out every piece with absolute pixel bounds and
 * keeps the window near the parent's bottom-right corner as the parent moves. A rating is stored
 * only when the send label is clicked after a choice. Every way of closing goes through the
 * overridden dispose, which tells each registered listener; listeners then read getRating, which
 * is -1 unless feedback was sent.
 */
package com.talnolio.javarebel.idea.plugin.notifications.nps;

import com.intellij.openapi.util.IconLoader;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.notifications.CustomNotification;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JWindow;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class NPSNotification extends JWindow implements CustomNotification {

  private static final Log log = Log.getInstance(NPSNotification.class);

  private final Color BACKGROUND_GREEN = new Color(149, 193, 31);
  private final Color DESCRIPTION_GREEN = new Color(68, 88, 14);
  private final Color SUBMIT_GREEN = new Color(48, 63, 10);

  private final JFrame parent;
  /**
   * Called in the order added, each time dispose runs.
   */
  private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();

  /**
   * -1 means no rating chosen yet. Otherwise it holds 0..10 from the radio button last selected.
   */
  private int currentRating = -1;

  /**
   * The rating sent with "Send feedback". It stays -1 when the window is closed any other way.
   */
  private int sentRating = -1;

  public NPSNotification(JFrame parent) {
    super(parent);
    this.parent = parent;
    // createWindow must run first, because it sets the 350x145 size that relocateNotification
    // reads and that the fixed child bounds below are laid out to fit.
    buildNotification();
  }

  private void buildNotification() {
    createWindow();
    createTitleArea();
    createRatingArea();
    createSendButton();
  }

  /**
   * Creates window.
   */
  private void createWindow() {
    int width = 350;
    int height = 145;
    setSize(width, height);

    // Try to make it round
    try {
      // Any exception from shaping is logged and the window keeps its plain rectangular shape.
      setShape(new RoundRectangle2D.Double(0, 0, width, height, 5, 5));
    }
    catch (Exception e) {
      log.warn("Cannot draw rounded corners", e);
    }

    // Absolute positioning
    setLayout(null);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent windowEvent) {
        // Goes through the overridden dispose, so listeners hear of this close too.
        dispose();
      }
    });

    // Background colors
    getContentPane().setBackground(BACKGROUND_GREEN);
    setBackground(DESCRIPTION_GREEN);

    // Change notification position when parent moves
    relocateNotification();
    // Only moves reposition the window; a parent that is only resized does not trigger this
    // listener.
    parent.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent e) {
        super.componentMoved(e);
        relocateNotification();
      }
    });
  }

  /**
   * Positions notification near the bottom-right corner of the parent.
   */
  private void relocateNotification() {
    Rectangle parentBounds = parent.getBounds();
    // For a parent at (100, 50) sized 1200x800, x = 100 + 1200 - 350 - 30 = 920 and y = 50 + 800 -
    // 145 - 50 = 655.
    Point loc = new Point(parentBounds.x + parentBounds.width - getSize().width - 30,
            parentBounds.y + parentBounds.height - getSize().height - 50);
    setLocation(loc);
  }


  /**
   * Adds title area: JRebel icon, title question and exit button.
   */
  private void createTitleArea() {
    createJRebelIcon();
    createTitleQuestion();
    createExitButton();
  }

  /**
   * Adds JRebel icon label.
   */
  private void createJRebelIcon() {
    JLabel label = new JLabel();
    label.setIcon(JRebelIcons.JREBEL_WHITE);
    add(label);
    label.setBounds(15, 10, 30, 30);
  }

  /**
   * Adds title question text.
   */
  private void createTitleQuestion() {
    JLabel label = new JLabel();
    label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(Color.WHITE);
    // On Windows the size stays unchanged; elsewhere it becomes 80 percent of the default.
    changeFontSize(label, 100);
    add(label);
    label.setBounds(70, 10, 230, 30);
  }

  /**
   * Adds exit button.
   */
  private void createExitButton() {
    JLabel label = new JLabel(IconLoader.findIcon("/icons/close_view_eclipse.png"));
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        dispose();
      }
    });
    add(label);
    // Spans x 320 to 335, just inside the 350-pixel width.
    label.setBounds(320, 13, 15, 15);
  }

  /**
   * Adds radio buttons from 0 to 10 with their labels, and their descriptions.
   */
  private void createRatingArea() {
    createRadioButtonsWithLabels();
    createRadioButtonDescriptions();
  }

  /**
   * Adds radio buttons 0 to 10 with their labels.
   */
  private void createRadioButtonsWithLabels() {
    Point begin = new Point(20, 70);
    Point size = new Point(29, 20);
    final ButtonGroup buttons = new ButtonGroup();
    for (int i = 0; i <= 10; i++) {
      final int buttonRating = i;
      // Each slot is 29 pixels wide from x = 20, so button 10 starts at 310 and ends at 339,
      // inside the window.
      Rectangle radioPos = new Rectangle(begin.x + size.x * i, begin.y, size.x, size.y);
      JLabel label = new JLabel(String.valueOf(buttonRating));
      changeFontSize(label, 95);
      label.setForeground(Color.BLACK);
      add(label);
      // getGraphics returns null for a component that is not displayable, so the parent must
      // already be shown. The width is measured with the parent's font, not the label's scaled
      // font.
      int textWidth = parent.getGraphics().getFontMetrics().stringWidth(String.valueOf(buttonRating));
      // Centers the number on a point 9 pixels into its slot; a 12-pixel-wide number starts 3
      // pixels in, 20 pixels above the buttons (y = 50).
      Point textStart = new Point(radioPos.x + 9 - textWidth / 2, radioPos.y - 20);
      label.setBounds(textStart.x, textStart.y, size.x, size.y);

      JRadioButton radioButton = new JRadioButton();
      // The group allows one selected button at a time, so selecting a new one deselects the last.
      buttons.add(radioButton);
      radioButton.setOpaque(false);
      radioButton.setBackground(Color.WHITE);
      radioButton.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          // Rollover, press and deselection fire changes too; only a selection sets the rating.
          if (((JRadioButton) e.getSource()).isSelected()) {
            currentRating = buttonRating;
          }
        }
      });
      add(radioButton);
      // Only the button is shifted 5 pixels left on macOS; its number label keeps the unshifted
      // position.
      Rectangle radioPosCopy = new Rectangle(radioPos);
      if (EnvironmentUtil.isMac()) {
        radioPosCopy.setLocation(radioPosCopy.x - 5, radioPosCopy.y);
      }
      radioButton.setBounds(radioPosCopy);
    }
  }

  /**
   * Adds "Not likely at all" and "Very Likely" descriptions to radio buttons.
   */
  private void createRadioButtonDescriptions() {
    JLabel notLikely = new JLabel("Not likely at all");
    JLabel veryLikely = new JLabel("Very likely");
    for (JLabel label : new JLabel[]{notLikely, veryLikely}) {
      changeFontSize(label, 95);
      label.setForeground(DESCRIPTION_GREEN);
      add(label);
    }
    int fromTop = 90;
    int height = 20;
    // Both labels sit at y 90, directly under the button row that spans y 70 to 90, under the
    // leftmost and rightmost buttons.
    notLikely.setBounds(15, fromTop, 80, height);
    veryLikely.setBounds(280, fromTop, 60, height);
  }

  /**
   * Adds green button 'send feedback'.
   */
  private void createSendButton() {
    final JLabel label = new JLabel(" Send feedback");
    label.setBorder(BorderFactory.createLineBorder(SUBMIT_GREEN, 1));
    label.setForeground(SUBMIT_GREEN);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a left click after a choice closes the window; otherwise it stays open. sentRating
        // is set before dispose so listeners see it in onClose.
        if (e.getButton() == MouseEvent.BUTTON1 && currentRating != -1) {
          sentRating = currentRating;
          dispose();
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        label.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        label.setForeground(SUBMIT_GREEN);
      }

    });
    changeFontSize(label, 100);
    add(label);
    // Spans x 130 to 222, roughly centered in the 350-pixel window.
    label.setBounds(130, 110, 92, 23);
  }

  private void changeFontSize(JLabel label, float percentage) {
    Font font = label.getFont();
    // A 12-point font at 95 percent becomes 12 * 95 * 0.8 / 100 = 9.12 points off Windows and 11.4
    // on Windows.
    double fontSizeModifier = EnvironmentUtil.isWindows() ? 1 : 0.8;
    label.setFont(font.deriveFont((float)(font.getSize() * percentage * fontSizeModifier / 100)));
  }

  /**
   * The rating sent with "Send feedback", or -1 when none was sent. Listeners told onClose can read
   * it.
   */
  public int getRating() {
    return sentRating;
  }

  @Override
  public void dispose() {
    // Listeners run after the window is released; every call, including a repeated one, notifies
    // all of them again.
    super.dispose();
    for (NotificationListener listener : listeners) {
      listener.onClose();
    }
  }

  @Override
  public void showNotification() {
    // Position was already computed in the constructor and is updated only when the parent moves.
    setVisible(true);
  }

  @Override
  public void addListener(NotificationListener listener) {
    // No duplicate check: a listener added twice gets onClose twice.
    listeners.add(listener);
  }
}
