package com.talnolio.jrebel.conf.gui.menu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Shows a Cut / Copy / Paste / Select All menu when the user asks for the context menu of a text
 * field.
 */
public class PopupListener extends MouseAdapter {

  @Override
  public void mousePressed(MouseEvent e) {
    maybeShowPopup(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    maybeShowPopup(e);
  }

  private void maybeShowPopup(MouseEvent e) {
    if (!e.isPopupTrigger() || !(e.getComponent() instanceof JTextComponent)) {
      return;
    }
    final JTextComponent text = (JTextComponent) e.getComponent();
    boolean selected = text.getSelectionStart() != text.getSelectionEnd();
    JPopupMenu menu = new JPopupMenu();

    JMenuItem cut = new JMenuItem("Cut");
    cut.setEnabled(selected && text.isEditable());
    cut.addActionListener(ev -> text.cut());
    menu.add(cut);

    JMenuItem copy = new JMenuItem("Copy");
    copy.setEnabled(selected);
    copy.addActionListener(ev -> text.copy());
    menu.add(copy);

    JMenuItem paste = new JMenuItem("Paste");
    paste.setEnabled(text.isEditable());
    paste.addActionListener(ev -> text.paste());
    menu.add(paste);

    menu.addSeparator();
    JMenuItem selectAll = new JMenuItem("Select All");
    selectAll.addActionListener(ev -> text.selectAll());
    menu.add(selectAll);

    text.requestFocusInWindow();
    menu.show(text, e.getX(), e.getY());
  }
}
