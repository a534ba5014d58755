/*
 * Recognizes a Google AppEngine install. Its one rule reads the version through
 * AppEngineInfoSupplier, and the fallback reports the GAE edition without a version when
 * appengine-tools-api.jar is present.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;

/**
 * AppEngine detector leveraging rule based server detection infrastructure.
 * 
 * 
 */
public class AppEngineDetector extends ServerDetector {
  private static final String APPENGINE_TOOLS_JAR = "appengine-tools-api.jar";

  @Override
  protected Collection<ServerInfoSupplier> getRuleProviders() {
    // A new supplier is built on every call instead of being kept in a field.
    return Collections.<ServerInfoSupplier>singletonList(new AppEngineInfoSupplier(this));
  }

  @Override
  protected ServerInfo resolveFallback(ClasspathEntry f) {
    if (f.exists(APPENGINE_TOOLS_JAR)) return new ServerInfo(ServerEdition.GAE);
    return null;
  }
}
