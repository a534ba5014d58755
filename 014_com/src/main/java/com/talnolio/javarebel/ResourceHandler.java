/*
 * Contract for loading a ResourceIndex, handling requests with parse events under a prefix, and
 * closing.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface ResourceHandler {
        
  void load(ResourceIndex resourceIndex) throws RebelException;
        
  ResourceIndex getIndex();
        
  void handle(HttpRequest3 request, ParseEvent event) throws RebelException, IOException;
        
  String getPrefix();
        
  void close();

}
