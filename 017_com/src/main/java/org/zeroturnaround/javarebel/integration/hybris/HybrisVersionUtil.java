/*
 * Reads the version property from the core.build.number resource visible to the given class's
 * loader, records it as a framework statistic and logs it. A missing resource, a missing property
 * or a read error only produce a warning.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import java.io.IOException;
import java.util.Properties;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class HybrisVersionUtil {
  
  private static final Logger log = LoggerFactory.getLogger("Hybris");
  
  public static void reportHybrisVersion(Class clazz){
    Properties prop = new Properties();
    try{
      // The resource is checked first because getResourceAsStream returns null when it is absent,
      // and Properties.load would then fail instead of logging a warning.
      if(clazz.getClassLoader().getResource("core.build.number") != null){
        prop.load(clazz.getClassLoader().getResourceAsStream("core.build.number"));
        String hybrisVersion = prop.getProperty("version");
        if (hybrisVersion != null){
          StatisticsCollectorFactory.getInstance().addFrameworkStatisticsItem("hybris", hybrisVersion);
          log.info("Detected Hybris version {} ",  hybrisVersion); 
        } else
          log.warn("Fetching Hybris version info failed. Version property not found in 'core.build.number' file"); 
      } else log.warn("Hybris version file 'core.build.number' not found on classpath");
    } catch(IOException e) {
      log.warn("Fetching Hybris version info failed with {}", e); 
    }
  }
} // HybrisVersionUtil
