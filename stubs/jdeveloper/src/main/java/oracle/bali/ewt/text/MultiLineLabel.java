// Stand-in for the JDeveloper platform class oracle.bali.ewt.text.MultiLineLabel (no registry serves it); JDeveloper hands in the real one.
// A label that wraps its text over several lines.
package oracle.bali.ewt.text;

import javax.swing.JTextArea;

public class MultiLineLabel extends JTextArea {
  public MultiLineLabel() {
    setEditable(false);
    setOpaque(false);
  }

  public void setTextWrapper(WordWrapper wrapper) {
    setLineWrap(true);
    setWrapStyleWord(true);
  }

  public void setPreferredColumns(int columns) {
    setColumns(columns);
  }
}
