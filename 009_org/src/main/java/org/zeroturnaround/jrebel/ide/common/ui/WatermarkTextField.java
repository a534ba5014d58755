/*
 * Shows a grey, dimmed hint in an empty text field until it gets focus. The field keeps two flags:
 * showingHint decides what should be displayed, and hintInDocument records whether the hint string
 * is really stored in the document. Focus events, setText, setHint, setFont and setForeground all
 * change that state and then call refresh, which applies the colour and font and puts in or
 * removes the hint. While the hint shows, getText returns an empty string, so callers never read
 * the hint back as input.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class WatermarkTextField extends JTextField implements FocusListener {

  private static final long serialVersionUID = 1L;

  private String hint = "";

  /**
   * True while the hint should be displayed; getText answers "" in this state.
   */
  private boolean showingHint;

  /**
   * Set only when refresh wrote the hint into the document, so that leaving hint mode clears the
   * hint but never clears text the user typed.
   */
  private boolean hintInDocument;

  private Color foreground = Color.black;

  private Color hintForeground = Color.gray;

  private Font hintFont;

  private Font normalFont;

  public WatermarkTextField() {
    super();
    this.showingHint = true;
    addFocusListener(this);
    foreground = getForeground();
    hintForeground = doHintColor(foreground);
    normalFont = getFont();
    hintFont = normalFont;

    refresh();
  }

  public void setHint(String text) {
    this.hint = text == null ? "" : text;
    refresh();
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    if (font != null) {
      normalFont = font;
      hintFont = font;
    }
    refresh();
  }

  /**
   * Moves HSB brightness 0.4 toward the middle. Black (brightness 0) becomes 0.4 and white
   * (brightness 1) becomes 0.6, so the hint stays readable on either kind of theme.
   */
  protected static Color doHintColor(Color original) {
    // get HSB
    float hsb[] = Color.RGBtoHSB(original.getRed(), original.getGreen(), original.getBlue(), null);

    // modify
    if (hsb[2] > 0.5f)
      hsb[2] -= 0.4f;
    else
      hsb[2] += 0.4f;

    // limit
    hsb[2] = Math.min(1f, Math.max(hsb[2], 0f));

    return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
  }

  @Override
  public void setForeground(Color color) {
    super.setForeground(color);
    this.foreground = color;
    hintForeground = doHintColor(foreground);
    refresh();
  }

  private void refresh() {
    if (showingHint) {
      if(getDocument() != null) {
        super.setForeground(hintForeground);
        super.setFont(hintFont);
        super.setText(hint);
        hintInDocument = true;
      }
    }
    else {
      if (getDocument() != null) {
        super.setForeground(foreground);
        super.setFont(normalFont);
        // Clearing without this flag would also erase real text set through setText.
        if (hintInDocument) {
          super.setText("");
          hintInDocument = false;
        }
      }
    }
    revalidate();
    repaint();
  }

  @Override
  public void focusGained(FocusEvent e) {
    // getText reads "" while the hint shows, so the first focus turns the hint off, and refresh
    // removes the hint string before the user types.
    if (this.getText().isEmpty()) {
      showingHint = false;
      refresh();
    }
  }

  @Override
  public void focusLost(FocusEvent e) {
    // The hint comes back only if the user left the field empty.
    if (this.getText().isEmpty()) {
      showingHint = true;
      refresh();
    }
  }

  @Override
  public void setText(@Nullable String text) {
    String newText = StringUtils.trimToEmpty(text);
    super.setText(newText);
    showingHint = newText.isEmpty();
    refresh();
    // refresh() clears the document when it leaves the hint, so the trimmed text is written again
    // after it.
    if(!newText.isEmpty()) {
      super.setText(newText);
    }
  }

  @Override
  public String getText() {
    return showingHint ? "" : super.getText();
  }

}
