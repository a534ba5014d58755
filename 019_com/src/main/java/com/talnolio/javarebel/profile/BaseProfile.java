/*
 * Gives Profile implementations do-nothing defaults, so subclasses override only what they need:
 * the hook methods do nothing and every lookup returns null, so callers must expect null for the
 * property resolver, log files, data directory and integration.
 */
package com.talnolio.javarebel.profile;

import java.io.File;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class BaseProfile implements Profile {

  public void addBoottimeInstrumenters(Map<Class<?>, ClassBytecodeProcessor> inputProcessors) {
    // NOOP
  }
  
  public PropertyResolver getPropertyResolver() {
    return null;
  }

  public File getUserLogFile(String configValue) {
    return null;
  }

  public File getDefaultLogFile() {
    return null;
  }

  public File getDataDir() {
    return null;
  }
  
  public void preinit() {
    // by default do nothing
  }
  
  // by default do nothing
  public void afterBootPlugins() {
  }
  
  public InternalApplicationIntegration getInternalApplicationIntegration() {
    return null;
  }
  
  
}
