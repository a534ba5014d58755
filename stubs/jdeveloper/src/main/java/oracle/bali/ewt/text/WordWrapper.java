// Stand-in for the JDeveloper platform class oracle.bali.ewt.text.WordWrapper (no registry serves it); JDeveloper hands in the real one.
// Breaks label text at word boundaries.
package oracle.bali.ewt.text;

public class WordWrapper {
  private static final WordWrapper instance = new WordWrapper();

  public static WordWrapper getTextWrapper() {
    return instance;
  }
}
