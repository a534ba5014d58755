/*
 * Draws a custom rounded-rectangle push button and turns a left-button press followed by a release
 * into one onClick call on the StepPanel.Listener given at construction. Mouse events update the
 * pressed and hovered flags and request a repaint. paint reads those flags through the color
 * getters to choose the fill. A deemphasized flag switches painting from a filled shape with
 * foreground text to a 2-pixel outline with text in the background color.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import static com.talnolio.javarebel.idea.plugin.guide.ui.GuideUIConstants.*;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;

public class SkipButton extends JComponent {

  /**
   * Set by a left-button press and cleared on release or exit. A release fires the listener only
   * while this is true, so moving off the button before releasing cancels the click.
   */
  private volatile boolean pressed = false;
  private volatile boolean hovered = false;
  private final StepPanel.Listener listener;
  /**
   * Read on each paint. setDeemphasized requests no repaint itself, so a change shows only on the
   * next repaint.
   */
  private boolean deemphasized = false;

  private String buttonText = "Mark as complete";

  public SkipButton(StepPanel.Listener listener) {
    setPreferredSize(BUTTON_SIZE);
    // Lets processMouseEvent receive mouse events even when no MouseListener is registered.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    this.listener = listener;
  }

  private RenderingHints getRenderingHints() {
    // Antialiasing smooths the rounded edges, and pure stroke control keeps stroke positions from
    // being normalized, so the outline drawn in the deemphasized state stays even.
    Map<RenderingHints.Key,Object> renderHintsMap = new LinkedHashMap<RenderingHints.Key, Object>();
    renderHintsMap.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    renderHintsMap.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    return new RenderingHints(renderHintsMap);
  }

  @Override
  public boolean contains(int x, int y) {
    // Hit-testing uses a circle centered in the component whose radius is half its width. For a
    // 100x30 button, mx=50 and my=15: point (10,15) gives 1600 <= 2500 and hits, while corner
    // (0,0) gives 2500+225 = 2725 and misses.
    int mx = getSize().width / 2;
    int my = getSize().height / 2;
    return (mx - x) * (mx - x) + (my - y) * (my - y) <= mx * mx;
  }

  @Override
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    // Only the width and height of the bounds are used, because the shape is drawn from the local
    // origin.
    Rectangle rect = getBounds(); 

    Shape roundedRect = new RoundRectangle2D.Double(0, 0, rect.getWidth(), rect.getHeight(), BUTTON_ARC_SIZE.width, BUTTON_ARC_SIZE.height);

    g2.setRenderingHints(getRenderingHints());
    if (!isDeemphasized()) { // normal state
      g2.setPaint(isDeemphasized() ? getActiveForegroundColor() : getActiveBackgroundColor());
      g2.fill(roundedRect);
    } else { // deemphasized state
      // The outline takes the color that would otherwise fill the shape. The previous stroke is
      // restored afterwards so later drawing on this Graphics is unaffected.
      g2.setPaint(getActiveBackgroundColor());
      Stroke oldStroke = g2.getStroke();
      g2.setStroke(new BasicStroke(2.0f));
      g2.draw(roundedRect);
      g2.setStroke(oldStroke);
    }
    g2.setColor(isDeemphasized() ? getActiveBackgroundColor() : getActiveForegroundColor());
    g2.setFont(BUTTON_FONT);
    FontMetrics fm = g2.getFontMetrics(BUTTON_FONT);
    // Centers the text. x is half the width minus half the text width. The baseline sits half a
    // font height below the middle, raised by the maximum descent: for height 30, font height 16
    // and descent 4 it is 15 + 8 - 4 = 19.
    g2.drawString(getButtonText(),  rect.width/2 - fm.stringWidth(getButtonText()) / 2, rect.height/2 + (fm.getHeight()/2) - fm.getMaxDescent());
  }

  public String getButtonText() {
    return buttonText;
  }

  public void setButtonText(String buttonText) {
    this.buttonText = buttonText;
  }

  protected boolean isDeemphasized() {
    return deemphasized;
  }

  public void setDeemphasized(boolean deemphasized) {
    this.deemphasized = deemphasized;
  }

  @Override
  public void processMouseEvent(MouseEvent e) {
    // Each handled case repaints so the color getters see the new flags. super is called last so
    // registered MouseListeners still receive the event.
    switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        if (e.getButton() == MouseEvent.BUTTON1) {
          pressed = true;
          repaint();
        }
        break;
      case MouseEvent.MOUSE_RELEASED:
        // Once a left press has set the flag, a release of any button counts as the click.
        if (pressed) {
          listener.onClick();
          pressed = false;
          repaint();
        }
        break;
      case MouseEvent.MOUSE_ENTERED:
        hovered = true;
        repaint();
        break;
      case MouseEvent.MOUSE_EXITED:
        hovered = false;
        // Leaving clears the press, so the later release does not fire onClick.
        if (pressed) {
          pressed = false;
        }
        repaint();
        break;
    }
    super.processMouseEvent(e);
  }

  private Color getActiveForegroundColor() {
    if (pressed)
      return BUTTON_TEXT_COLOR;
    if (hovered)
      return BUTTON_TEXT_COLOR;
    return BUTTON_TEXT_COLOR;
  }

  /**
   * Pressed takes priority over hovered, which takes priority over the idle color.
   */
  private Color getActiveBackgroundColor() {
    if (pressed)
      return BUTTON_PRESSED_COLOR;
    if (hovered)
      return BUTTON_HOVERED_COLOR;
    return BUTTON_COLOR;
  }

}
