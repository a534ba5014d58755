// Compile-only stand-in for the IntelliJ Ultimate interface com.intellij.javaee.run.configuration.CommonModel (application-server run
// configuration; not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.javaee.run.configuration;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javaee.appServerIntegrations.ApplicationServer;

public interface CommonModel extends RunConfiguration {

  ApplicationServer getApplicationServer();

  Object getServerModel();
}
