/*
 * Runs work on the Swing event dispatch thread, either inline when already there or queued with or
 * without waiting, and turns message text into either a plain String or a clickable JLabel. For
 * the label, the first href target found by the regex becomes the tooltip and, on a click, is
 * opened in the browser through SystemUtils.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.TextComponent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * helpers.
 */
public enum SwingUtils {
  ;
  
  /**
   * Captures the href value up to a quote, whitespace or '>', then consumes the rest of the tag;
   * for href="doc/page" target=x> group 1 is doc/page.
   */
  private final static Pattern HYPERLINK_PATTERN = Pattern.compile("href\\s*=\\s*\\\"?([^\"\\s>]*)\\\"?\\s*[^>]*[>]{1}", Pattern.CASE_INSENSITIVE);

  /**
   * Returns false only when the waiting thread is interrupted; exceptions thrown by the block
   * still propagate.
   */
  public static boolean silentSafeSwingOperationBlocking(Runnable block) {
    try {
      SwingUtils.safeSwingOperationBlocking(block);
      return true;
    } catch (InterruptedException ex) {
      return false;
    }
  }
  
  public static void safeSwingOperationBlocking(Runnable block) throws InterruptedException {
    // invokeAndWait cannot be called from the dispatch thread itself, so the block runs inline
    // there and its exceptions propagate unwrapped.
    if (SwingUtilities.isEventDispatchThread()) {
      block.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(block);
      } catch (InvocationTargetException ex) {
        // An exception thrown by the block on the dispatch thread arrives wrapped in
        // InvocationTargetException and is rethrown unchecked.
        throw new RuntimeException("Invocation exception", ex);
      }
    }
  }
  
  public static void safeSwingOperation(Runnable block) {
    if (SwingUtilities.isEventDispatchThread()) {
      block.run();
    } else {
      // Off the dispatch thread this returns at once, before the block has run.
      SwingUtilities.invokeLater(block);
    }
  }
  
  public static void safeSetText(final String text, final TextComponent component) {
    safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        component.setText(text);
      }
    });
  }
  
  public static Color getDefaultJLabelTextColor() {
    Color color = UIManager.getLookAndFeel().getDefaults().getColor("Label.foreground");
    return (color == null) ? Color.black : color;
  }
  
  /**
   * Converts string to an object (JLabel or String) depending on the content. If string is
   * <code>null</code> then empty string is returned. If string has hyperlinks, then JLabel object is returned
   * otherwise just string.
   */
  public static Object decodeStringToStringOrJLabel(String text) {
    if (text == null) {
      return "";
    }

    String lowercased = text.toLowerCase(Locale.ENGLISH);
    // The check runs on the lowercased copy, so anchor detection ignores case; text without a
    // closing anchor is returned unchanged.
    if (lowercased.contains("</a>")) {
      Matcher matcher = HYPERLINK_PATTERN.matcher(text);
      final String hlink;
      // extract hyperlink
      if (matcher.find()) {
        hlink = matcher.group(1);
      } else {
        hlink = "";
      }

      final String htmltxt;
      // <html> tag is needed for JLabel
      if (!lowercased.contains("</html>")) {
        htmltxt = "<html>" + text + "</html>";
      } else {
        htmltxt = text;
      }
      JLabel thelabel = new JLabel(htmltxt);
      if (!hlink.isEmpty()) {
        thelabel.setToolTipText(hlink);
      }
      thelabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      thelabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (!hlink.isEmpty()) {
            try {
              SystemUtils.browseLink(hlink);
            } catch (Exception ex) {
              JRebelClientAdapter.getInstance().error(ex);
            }
          }
        }
      });
      return thelabel;
    } else {
      return text;
    }
  }

}
