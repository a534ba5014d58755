/*
 * Single-method callback that receives a request with its parse event, and may throw checked I/O
 * or rebel exceptions.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface Callback {
  void accept(HttpRequest3 request, ParseEvent event) throws IOException, RebelException;
}
