package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * A label of HTML text whose links can be clicked: a click on a link tells the listeners its
 * address.
 */
public class JHtmlLabel extends JLabel {

  public interface LinkListener {
    void onLinkClicked(JHtmlLabel source, String link);
  }

  private final List<LinkListener> listeners = new CopyOnWriteArrayList<>();

  /** The text is an HTML fragment (a div, a link); Swing shows it as HTML once it stands in an html element. */
  public JHtmlLabel(String html) {
    super(html == null || html.startsWith("<html>") ? html : "<html>" + html + "</html>");
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        String link = linkAt(e.getX(), e.getY());
        if (link != null) {
          for (LinkListener listener : listeners) {
            listener.onLinkClicked(JHtmlLabel.this, link);
          }
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        setCursor(linkAt(e.getX(), e.getY()) != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  public void addLinkListener(LinkListener listener) {
    listeners.add(listener);
  }

  /** The address of the link at the point, or null. */
  private String linkAt(int x, int y) {
    View view = (View) getClientProperty(BasicHTML.propertyKey);
    if (view == null) {
      return null;
    }
    Rectangle viewBounds = new Rectangle(getInsets().left, getInsets().top,
        getWidth() - getInsets().left - getInsets().right, getHeight() - getInsets().top - getInsets().bottom);
    Rectangle iconBounds = new Rectangle();
    Rectangle textBounds = new Rectangle();
    SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), getIcon(), getVerticalAlignment(),
        getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewBounds, iconBounds, textBounds,
        getIconTextGap());
    if (!textBounds.contains(x, y)) {
      return null;
    }
    int offset = view.viewToModel(x, y, textBounds, new Position.Bias[1]);
    Document document = view.getDocument();
    if (!(document instanceof StyledDocument) || offset < 0) {
      return null;
    }
    AttributeSet anchor = (AttributeSet) ((StyledDocument) document).getCharacterElement(offset).getAttributes().getAttribute(HTML.Tag.A);
    return anchor == null ? null : (String) anchor.getAttribute(HTML.Attribute.HREF);
  }
}
