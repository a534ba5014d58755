package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows a code snippet of the setup instructions (a command, a JVM argument, a link) in a framed,
 * read-only monospaced area, from which it can be selected and copied. Its colours follow the
 * IDE's dark or light theme.
 */
public class CodeSnippetPanel extends JPanel {

  private static final Color DARK_BACKGROUND = new Color(0x2B, 0x2B, 0x2B);
  private static final Color DARK_FOREGROUND = new Color(0xA9, 0xB7, 0xC6);
  private static final Color LIGHT_BACKGROUND = new Color(0xF5, 0xF5, 0xF5);
  private static final Color LIGHT_FOREGROUND = Color.BLACK;

  public CodeSnippetPanel(String text, boolean darkTheme) {
    super(new BorderLayout());
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setLineWrap(true);
    area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
    area.setBackground(darkTheme ? DARK_BACKGROUND : LIGHT_BACKGROUND);
    area.setForeground(darkTheme ? DARK_FOREGROUND : LIGHT_FOREGROUND);
    area.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    setBorder(BorderFactory.createLineBorder(darkTheme ? Color.GRAY : Color.LIGHT_GRAY));
    add(area, BorderLayout.CENTER);
  }
}
