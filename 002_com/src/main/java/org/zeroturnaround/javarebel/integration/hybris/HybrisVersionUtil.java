/*
 * Looks up core.build.number through the given class's loader and records its version property as
 * the "hybris" framework statistic. It logs a warning instead when the file or property is missing
 * or the read fails.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import java.io.IOException;
import java.util.Properties;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class HybrisVersionUtil {

  /** Logger instance */
  private static final Logger log = LoggerFactory.getLogger("Hybris");
  
  public static void reportHybrisVersion(Class<?> klass) {
    Properties props = new Properties();
    try {
      // The resource is checked first, so a missing file produces a warning rather than a load
      // from a null stream.
      if (klass.getClassLoader().getResource("core.build.number") != null) {
        props.load(klass.getClassLoader().getResourceAsStream("core.build.number"));
        String hybrisVersion = props.getProperty("version");
        if (hybrisVersion != null) {
          StatisticsCollectorFactory.getInstance().addFrameworkStatisticsItem("hybris", hybrisVersion);
          log.info("Detected Hybris version {} ", hybrisVersion);
        } else {
          log.warn("Fetching Hybris version info failed. Version property not found in 'core.build.number' file");
        }
      } else {
        log.warn("Hybris version file 'core.build.number' not found on classpath");
      }
    } catch (IOException e) {
      log.warn("Fetching Hybris version info failed with {}", e);
    }
  }
}
