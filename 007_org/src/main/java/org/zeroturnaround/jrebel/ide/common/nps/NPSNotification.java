/*
 * Builds an undecorated, non-modal survey dialog attached to an IDE window. It has a title row,
 * radio buttons for scores 0 to 10, a label row under the scale, and "Send feedback" and "Don't
 * show again" actions. Subclasses supply the icons and the positioning, because
 * relocateNotification runs when the dialog is built and again whenever the parent window moves or
 * resizes. The chosen score is kept in two fields. One follows the radio selection, and the other
 * becomes the rating only when feedback is sent, so getRating returns -1 unless the user sent a
 * choice.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class NPSNotification extends JDialog {

  public static enum IconID {
    JREBEL_WHITE_THEME_ICON,
    CLOSE_VIEW_ECLIPSE
  }

  private static final long serialVersionUID = -5102601349134379740L;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSNotification.class);

  private static final Color BACKGROUND_GREEN = new Color(149, 193, 31);
  private static final Color DESCRIPTION_GREEN = new Color(68, 88, 14);
  private static final Color SUBMIT_GREEN = new Color(48, 63, 10);
  protected final Window parent;

  /**
   * Current radio choice, -1 when none is selected yet. It is copied to selectedRating only by the
   * send action.
   */
  private final AtomicInteger selectedRadiobutton = new AtomicInteger(-1);
  /**
   * Final rating read by getRating. It stays -1 when the dialog is closed, dismissed with "Don't
   * show again", or closed through the close icon.
   */
  private final AtomicInteger selectedRating = new AtomicInteger(-1);

  /**
   * Builds the whole content in the constructor. makeContent calls the abstract getIconForID and
   * relocateNotification, so subclass fields are not yet initialized when they run.
   */
  public NPSNotification(@NotNull Window parent) {
    super(parent, Dialog.ModalityType.MODELESS);
    this.parent = parent;
    setUndecorated(true);
    setResizable(false);
    makeContent();
  }

  // should be implemented by Eclipse, Intellij, etc.
  public abstract Icon getIconForID(IconID iconId);

  public int getRating() {
    return selectedRating.get();
  }

  private void makeContent() {
    // One column: gridx 0 with a relative gridy stacks the four areas top to bottom in the order
    // they are added.
    JPanel pane = new JPanel(new GridBagLayout());

    GridBagConstraints gi = new GridBagConstraints();
    gi.gridx = 0;
    gi.gridy = GridBagConstraints.RELATIVE;
    gi.weightx = 100.0;
    gi.weighty = 100.0;
    gi.anchor = GridBagConstraints.CENTER;
    gi.fill = GridBagConstraints.HORIZONTAL;

    pane.setOpaque(true);
    pane.add(createTitleArea(), gi);
    pane.add(createRatingButtonsArea(), gi);
    pane.add(createGradeDescription(), gi);
    // Only the last row, the action buttons, gets a bottom margin of 8.
    gi.insets = new Insets(0, 0, 8, 0);
    pane.add(createBottomButtonPanel(), gi);

    setContentPane(pane);

    // pack runs before createWindowShape because the rounded shape and the relocation use the
    // packed width and height.
    pack();

    createWindowShape();
  }

  private void createWindowShape() {
    int width = this.getWidth();
    int height = this.getHeight();
    try {
      // Reflection on a JDK-internal class that not every runtime has. If it is missing, the
      // dialog keeps square corners and only a warning is logged.
      Method method = Class.forName("com.sun.awt.AWTUtilities")
          .getMethod("setWindowShape", Window.class, Shape.class);
      method.invoke(null, this, new RoundRectangle2D.Double(0, 0, width, height, 5, 5));
    }
    catch (Exception e) {
      log.warn("Cannot draw rounded corners", e);
    }
    // set the absolute position over the all screen bounds
    setLayout(null);

    // Disposes the dialog on a close request, leaving both rating fields as they are.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent windowEvent) {
        NPSNotification.this.dispose();
      }
    });

    getContentPane().setBackground(BACKGROUND_GREEN);
    setBackground(DESCRIPTION_GREEN);

    // First placement. Further placements come from the listener on the parent window below.
    relocateNotification();

    // Keeps the dialog following the parent window whenever the parent moves or resizes.
    parent.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent e) {
        super.componentMoved(e);
        relocateNotification();
      }

      @Override
      public void componentResized(ComponentEvent e) {
        super.componentResized(e);
        relocateNotification();
      }
    });
  }

  protected abstract void relocateNotification();

  private JPanel createTitleArea() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);
    GridBagConstraints gi = new GridBagConstraints();
    // One row laid out left to right: icon, question text, close icon.
    gi.gridx = GridBagConstraints.RELATIVE;
    gi.gridy = 0;
    gi.weightx = 100.0;
    gi.fill = GridBagConstraints.BOTH;

    gi.insets = new Insets(8, 8, 0, 16);
    gi.anchor = GridBagConstraints.WEST;
    JLabel rebelIcon = new JLabel();
    rebelIcon.setIcon(getIconForID(IconID.JREBEL_WHITE_THEME_ICON));
    result.add(rebelIcon, gi);

    // The much larger weight gives almost all spare width to the question label rather than to the
    // icons.
    gi.weightx = 1000.0;
    gi.insets = new Insets(8, 8, 0, 8);
    JLabel label = new JLabel();
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(Color.WHITE);
    label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");
    gi.anchor = GridBagConstraints.CENTER;
    result.add(label, gi);

    gi.weightx = 1.0;
    gi.anchor = GridBagConstraints.NORTHEAST;
    gi.insets = new Insets(0, 16, 0, 8);
    JLabel exitButton = new JLabel(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));
    exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // The close icon clears both the selection and the rating before disposing, so getRating
    // reports -1.
    exitButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        selectedRadiobutton.set(-1);
        selectedRating.set(-1);
        dispose();
      }
    });
    result.add(exitButton, gi);

    return result;
  }

  private JPanel createRatingButtonsArea() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);
    GridBagConstraints gi = new GridBagConstraints();
    gi.gridy = 0;
    gi.fill = GridBagConstraints.NONE;
    gi.weightx = 1.0;
    gi.weighty = 1.0;
    gi.anchor = GridBagConstraints.CENTER;

    ButtonGroup buttonGroup = new ButtonGroup();

    // Eleven buttons, 0 to 10, in one ButtonGroup so only one can be selected. Each is placed with
    // the number above the button.
    for (int i = 0; i <= 10; ++i) {
      switch (i) {
        case 0:
          // Only the outermost buttons get a 16-pixel side margin, which lines them up with the
          // "Not likely at all" and "Very likely" labels below.
          gi.insets = new Insets(8, 16, 8, 0);
          break;
        case 10:
          gi.insets = new Insets(8, 0, 8, 16);
          break;
        default:
          gi.insets = new Insets(8, 0, 8, 0);
          break;
      }
      // Copied to a final local so each listener captures its own score, not the loop variable.
      final int buttonRating = i;
      JRadioButton rb = new JRadioButton(String.valueOf(buttonRating));
      buttonGroup.add(rb);
      rb.setMargin(null);
      rb.setBorder(null);
      rb.setOpaque(false);
      rb.setVerticalTextPosition(AbstractButton.TOP);
      rb.setHorizontalTextPosition(AbstractButton.CENTER);
      rb.setForeground(Color.BLACK);
      rb.setBackground(Color.WHITE);
      rb.setFocusPainted(false);
      rb.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // A selection change also fires a DESELECTED event for the button that was on before,
          // and that event is ignored.
          if (e.getStateChange() != ItemEvent.SELECTED)
            return;
          selectedRadiobutton.set(buttonRating);
        }
      });

      result.add(rb, gi);
    }

    return result;
  }

  private JPanel createGradeDescription() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints gi = new GridBagConstraints();
    // Two equally weighted cells: the left text is left-aligned under score 0 and the right text
    // is right-aligned under score 10.
    gi.gridx = GridBagConstraints.RELATIVE;
    gi.gridy = 0;
    gi.weightx = 1.0;
    gi.fill = GridBagConstraints.HORIZONTAL;

    JLabel notLikely = new JLabel("Not likely at all");
    notLikely.setFont(notLikely.getFont().deriveFont(Font.BOLD));
    notLikely.setForeground(DESCRIPTION_GREEN);
    notLikely.setHorizontalAlignment(SwingConstants.LEFT);
    gi.insets = new Insets(0, 16, 16, 0);
    result.add(notLikely, gi);

    JLabel veryLikely = new JLabel("Very likely");
    veryLikely.setFont(veryLikely.getFont().deriveFont(Font.BOLD));
    veryLikely.setHorizontalAlignment(SwingConstants.RIGHT);
    veryLikely.setForeground(DESCRIPTION_GREEN);
    gi.insets = new Insets(0, 0, 16, 16);
    result.add(veryLikely, gi);

    return result;
  }

  private JPanel createBottomButtonPanel() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    // The send label takes the first cell and "Don't show again" the second.
    GridBagConstraints gi = new GridBagConstraints();
    gi.fill = GridBagConstraints.BOTH;
    gi.anchor = GridBagConstraints.EAST;
    gi.gridx = GridBagConstraints.RELATIVE;
    gi.gridy = 0;

    JLabel sendLabel = new JLabel("Send feedback");
    sendLabel.setHorizontalAlignment(SwingConstants.CENTER);
    sendLabel.setVerticalAlignment(SwingConstants.CENTER);
    sendLabel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(SUBMIT_GREEN, 1),
        BorderFactory.createEmptyBorder(4, 4, 4, 4)
    ));
    sendLabel.setForeground(SUBMIT_GREEN);
    sendLabel.setFont(sendLabel.getFont().deriveFont(Font.BOLD));
    sendLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    sendLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a left click with a score selected sends feedback. Otherwise nothing happens and
        // the dialog stays open.
        if (e.getButton() != MouseEvent.BUTTON1 || selectedRadiobutton.get() < 0)
          return;
        selectedRating.set(selectedRadiobutton.get());
        dispose();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        sendLabel.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        sendLabel.setForeground(SUBMIT_GREEN);
      }
    });
    gi.anchor = GridBagConstraints.EAST;
    gi.insets = new Insets(0, 0, 0, 8);
    result.add(sendLabel, gi);

    JLabel labelNeverShow = new JLabel("Don't show again");
    labelNeverShow.setHorizontalAlignment(SwingConstants.CENTER);
    labelNeverShow.setVerticalAlignment(SwingConstants.CENTER);
    labelNeverShow.setForeground(SUBMIT_GREEN);
    labelNeverShow.setFont(labelNeverShow.getFont().deriveFont(Font.PLAIN));
    labelNeverShow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    labelNeverShow.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1)
          return;
        log.debug("User asked never to see the NPS notification again");
        // Stores the opt-out preference and closes the dialog without setting a rating.
        NPSStartup.getPrefNeverShow().setValue(true);
        NPSNotification.this.dispose();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        labelNeverShow.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        labelNeverShow.setForeground(SUBMIT_GREEN);
      }
    });
    gi.anchor = GridBagConstraints.WEST;
    gi.insets = new Insets(0, 8, 0, 0);
    result.add(labelNeverShow, gi);

    return result;
  }
}
