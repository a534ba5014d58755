/*
 * Reads the version property from the core.build.number resource of the loader that defined the
 * given class. When the property is present, it records it as the hybris framework statistic. A
 * missing file, a missing property or an IOException while reading is only logged.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import java.io.IOException;
import java.util.Properties;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class HybrisVersionUtil
{
  private static final Logger log = LoggerFactory.getLogger("Hybris");

  public static void reportHybrisVersion(Class<?> registryClass)
  {
    Properties props = new Properties();
    String version;
    try
    {
      // The resource is checked first, so a missing file produces a clear warning instead of
      // Properties.load receiving a null stream.
      if (registryClass.getClassLoader().getResource("core.build.number") != null)
      {
        props.load(registryClass.getClassLoader().getResourceAsStream("core.build.number"));
        version = props.getProperty("version");
        if (version != null)
        {
          StatisticsCollectorFactory.getInstance().addFrameworkStatisticsItem("hybris", version);
          log.info("Detected Hybris version {} ", version);
        }
        else
        {
          log.warn("Fetching Hybris version info failed. Version property not found in 'core.build.number' file");
        }
      }
      else
      {
        log.warn("Hybris version file 'core.build.number' not found on classpath");
      }
    }
    catch (IOException e)
    {
      log.warn("Fetching Hybris version info failed with {}", e);
    }
  }
}
