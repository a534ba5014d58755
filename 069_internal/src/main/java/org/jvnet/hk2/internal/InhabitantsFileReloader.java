package org.jvnet.hk2.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.DynamicConfiguration;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.DescriptorImpl;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

/**
 * Adds the services of changed inhabitants files (META-INF/hk2-locator/...) to a service locator
 * again, after JrServiceLocatorReloaderImpl has removed those of the previous version.
 */
public class InhabitantsFileReloader {

  private InhabitantsFileReloader() {
  }

  /**
   * Binds every descriptor of the files in one commit per file, and hands the new descriptors to
   * the locator's reloader, so that the next change of the file removes them.
   */
  public static void reloadInhabitantsFileByUrls(ServiceLocator locator, URL... urls) throws IOException {
    for (URL url : urls) {
      Set<Descriptor> added = new HashSet<Descriptor>();
      BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
      try {
        DynamicConfiguration configuration = ServiceLocatorUtilities.createDynamicConfiguration(locator);
        while (true) {
          DescriptorImpl descriptor = new DescriptorImpl();
          if (!descriptor.readObject(reader)) {
            break;
          }
          added.add(configuration.bind(descriptor));
        }
        configuration.commit();
      }
      finally {
        reader.close();
      }

      if (locator instanceof JrServiceLocator) {
        ((JrServiceLocator) locator).getReloader().addInhabitantsFileMappings(Collections.singletonMap(url, added));
      }
    }
  }
}
