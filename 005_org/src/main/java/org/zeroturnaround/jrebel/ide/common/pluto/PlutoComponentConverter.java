package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Stateless, so the single shared instance can serve every caller.
 */
public class PlutoComponentConverter {

  private static final PlutoComponentConverter INSTANCE = new PlutoComponentConverter();

  //~ Methods ........................................................................................................................................

  public static PlutoComponentConverter getInstance() {
    return INSTANCE;
  }

  /**
   * Replaces each ${{key}} placeholder with that key's value. A null Properties returns the text
   * unchanged, and placeholders with no matching key are left in place.
   */
  private static String replaceMacroses(Properties macroses, String text) {
    if (macroses == null)
      return text;
    String result = text;
    for (String k : macroses.stringPropertyNames())
      result = result.replace("${{" + k + "}}", macroses.getProperty(k));
    return result;
  }

  /**
   * 
   * @param parserResult
   * @param textPrefix
   * @param darkTheme
   * @param macroses nullable
   * @return the component, or null if parserResult is null
   */
  public JComponent convert(StepParser.Result parserResult, String textPrefix, boolean darkTheme, Properties macroses) {
    if (parserResult == null)
      return null;

    JComponent result = null;

    switch (parserResult.getType()) {
      case LEVEL1:
      case LEVEL2:
      case LEVEL3:
      case LEVEL4:
        result = makeHeader(textPrefix, replaceMacroses(macroses, parserResult.getText()));
        break;
      case CODE:
        result = makeForCodeSnippet(replaceMacroses(macroses, parserResult.getText()), darkTheme);
        break;
      case TEXT:
        result = makeForText(textPrefix, replaceMacroses(macroses, parserResult.getText()));
        break;
      default:
        // Any result type not listed above is treated as unrecoverable.
        throw new Error("Unexpected type [" + parserResult + ']');
    }
    return result;
  }

  /**
   * Every plain character is emitted as a numeric reference, so '<' or '&' in the text is never
   * read as HTML. An unescaped '*' toggles bold and '\n' becomes <br>. Text between backticks is
   * escaped in full, including '*' and '\n'. For example, "a*b*" gives
   * "<html>&#97;<b>&#98;</b></html>". An unmatched '*' leaves <b> open.
   */
  static String textToHtml(String text) {
    StringBuilder buffer = new StringBuilder();
    int boldCounter = 0;
    int italicCounter = 0;
    boolean specChars = false;

    buffer.append("<html>");

    for (char c : text.toCharArray()) {
      if (specChars == true) {

        if (c == '`') {
          specChars = false;
        } else
          buffer.append("&#").append((int) c).append(';');

        continue;
      }

      switch (c) {

        case '`': specChars = true; break;
        case '*':
          if (boldCounter > 0) {
            buffer.append("</b>");
            boldCounter--;
          } else {
            buffer.append("<b>");
            boldCounter++;
          }
          break;
        case '\n':
          buffer.append("<br>");
          break;
        default:
          buffer.append("&#").append((int) c).append(';');
          break;
      }
    }
    buffer.append("</html>");
    return buffer.toString();
  }

  private JComponent makeHeader(String prefix, String text) {
    return new JLabel(textToHtml((prefix == null ? "" : prefix) + text));
  }

  private JComponent makeForText(String prefix, String text) {
    JLabel result;
    result = new JLabel(textToHtml((prefix == null ? "" : prefix) + text));
    return result;
  }

  private JComponent makeForCodeSnippet(String text, boolean darkTheme) {
    return new CodeSnippetPanel(text, darkTheme);
  }

}
