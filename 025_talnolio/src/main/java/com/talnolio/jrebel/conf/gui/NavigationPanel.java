package com.talnolio.jrebel.conf.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The wizard's button row: Help on the left; Back, Next, Finish and Cancel on the right. Back and
 * Next follow the navigation; Finish is there on the last screen only.
 */
public class NavigationPanel extends JPanel implements ActionListener, NavigationContext.NavigationListener {

  private static final long serialVersionUID = 1L;

  private final WizardContext context;
  private final JButton helpButton = new JButton("Help");
  private final JButton backButton = new JButton("< Back");
  private final JButton nextButton = new JButton("Next >");
  private final JButton finishButton = new JButton("Finish");
  private final JButton cancelButton = new JButton("Cancel");

  public NavigationPanel(WizardContext context) {
    this.context = context;
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
    left.add(helpButton);
    JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    right.add(backButton);
    right.add(nextButton);
    right.add(finishButton);
    right.add(cancelButton);
    add(left);
    add(Box.createHorizontalGlue());
    add(right);
    for (JButton button : new JButton[] {helpButton, backButton, nextButton, finishButton, cancelButton}) {
      button.addActionListener(this);
    }
    navigated();
    context.getNavigation().addNavigationListener(this);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == helpButton) {
      context.help();
    } else if (source == backButton) {
      context.getNavigation().prev();
    } else if (source == nextButton) {
      context.getNavigation().next();
    } else if (source == finishButton) {
      context.finsih();
    } else if (source == cancelButton) {
      context.cancel();
    }
  }

  public void navigated() {
    NavigationContext navigation = context.getNavigation();
    backButton.setEnabled(navigation.isPrevEnabled());
    nextButton.setEnabled(navigation.isNextEnabled());
    finishButton.setEnabled(navigation.isLast());
  }

  public boolean veto() {
    return false;
  }
}
