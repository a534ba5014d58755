package com.talnolio.javarebel;

import java.io.IOException;

/**
 * An IOException with an optional message.
 */
public final class RebelException5 extends IOException {

  /**
   * Checked: callers must handle or declare it as an IOException.
   */
  public RebelException5() {
    super();
  }

  public RebelException5(String msg) {
    super( msg );
  }
  
}
