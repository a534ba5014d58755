/*
 * Shows the wizard's screen titles as a selectable list and keeps the selection and the
 * NavigationContext's current screen in step in both directions. Clicking a title asks the context
 * to go there, and the context calls navigated after each completed move, which reselects the
 * current index.
 */
package com.talnolio.jrebel.conf.gui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Side panel showing our location in the navigation list.
 * 
 */
public class LocationPanel extends JPanel implements ListSelectionListener, NavigationContext.NavigationListener {
  private static final long serialVersionUID = 1L;
  private static final Log log = LogFactory.getLog(LocationPanel.class);
  private final NavigationContext navigationContext;
  private JList list;

  /**
   * Creates JRebel screen navigator.
   * 
   * @param navigationContext
   *          provides the list of screen titles.
   */
  public LocationPanel(NavigationContext navigationContext) {
    this.navigationContext = navigationContext;
    initGUI();
  }

  private void initGUI() {
    // Each title is wrapped in an HTML h3 so JList renders it as a heading; the position of each
    // entry in the model equals its screen index.
    DefaultComboBoxModel listModel = new DefaultComboBoxModel();

    for (int i = 0; i < navigationContext.count(); i++) {
      String step = navigationContext.getTitle(i);
      listModel.addElement("" + "<html>" + "<h3>" + step + "</h3>" + "</html>");
    }

    list = new JList();
    list.setModel(listModel);
    list.setBorder(BorderFactory.createEmptyBorder());
    list.getSelectionModel().addListSelectionListener(this);

    add(list);

    setBorder(BorderFactory.createLineBorder(Color.black));
    setBackground(list.getBackground());

    // Selects the start screen before subscribing, so the first selection comes straight from the
    // context rather than from a navigation event.
    navigated();
    navigationContext.addNavigationListener(this);
  }

  // Interface ListSelectionListener

  public void valueChanged(ListSelectionEvent e) {
    // When a listener vetoes the move, the list would point at a screen that is not shown, so the
    // selection is put back on the current index.
    if (!navigationContext.go(list.getSelectedIndex())) {
      list.setSelectedIndex(navigationContext.getCurrentIndex());
    }
  }

  // Interface NavigationListener

  public void navigated() {
    list.setSelectedIndex(navigationContext.getCurrentIndex());
  }

  public boolean veto() {
    return false;
  }

}
