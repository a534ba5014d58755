package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrDefaultListableBeanFactoryUtil;
import org.springframework.beans.PropertyResourceConfigurerHelper;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.support.URLResource;

public class XmlBeanDefinitionManager {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Milliseconds, since checkAndReload adds it to a currentTimeMillis timestamp.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * The marker key includes the hash of the loaded class, and MonitorUtil uses it to flag when an
   * imported XML is being parsed.
   */
  private static final String PARSE_IMPORTED_KEY = "SPRING_PARSE_IMPORTED_XML-"
                                                   + (XmlBeanDefinitionManager.xmlBeanDefinitionManagerClass == null ? (XmlBeanDefinitionManager.xmlBeanDefinitionManagerClass = loadClass("org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager")) : XmlBeanDefinitionManager.xmlBeanDefinitionManagerClass)
                                                   .hashCode();

  /**
   * When true, a resource that cannot be resolved to a File is not monitored, even if it has a
   * URL.
   */
  private static final boolean skipNonFileXmls = ConfigurationFactory.getInstance().getBoolean("rebel.spring.skip_non_file_xmls");

  /**
   * Names in this set are returned by generatedName without being added to any resource, so a
   * re-parse never removes those bean definitions.
   */
  private static final Set generatedNamesNoTrack = new HashSet(Arrays.asList(new String[] {
                                                                               "org.springframework.transaction.annotation.AnnotationTransactionAttributeSource#0",
                                                                               "org.springframework.transaction.interceptor.TransactionInterceptor#0",
                                                                               "com.googlecode.ehcache.annotations.impl.CacheAttributeSourceImpl#0",
                                                                               "com.googlecode.ehcache.annotations.impl.CacheStaticMethodMatcherPointcut#0",
                                                                               "com.googlecode.ehcache.annotations.interceptor.EhCacheInterceptor#0" }));

  
  private final JrDefaultListableBeanFactory bf;

  public XmlBeanDefinitionManager(JrDefaultListableBeanFactory bf) {
    this.bf = bf;
  }

  /**
   * Runs both reload passes at most once per CHECK_INTERVAL for this factory.
   */
  public void checkAndReload() {
    JrBeanFactoryData bfd = this.bf.getBeanFactoryData();
    
    // Without factory data there is no timestamp or monitored map to work with.
    if (bfd == null) {
      return;
    }

    long lastCheck = bfd.getLastXmlCheck();

    // For example, with lastCheck 1000, an interval of 2000 and a current time of 2500, the check
    // is skipped until the time reaches 3000.
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      // no need to check yet
      return;
    }

    // Properties are checked before the XMLs, and both calls always run.
    boolean propertiesReloaded = PropertyResourceConfigurerHelper.checkAndReloadProperties(this.bf);
    boolean xmlsReloaded = checkAndReloadMonitoredXmls();

    
    // A changed configurer definition can alter placeholder values in every file, so every XML is
    // scheduled and a second pass is run.
    if (JrBeanReloader.isPropertyResourceConfigurerBeanDefChanged(this.bf)) {
      log.info("PropertyResourceConfigurer bean definition changed, reloading all XMLs");
      Iterator xmlIter = getMonitoredXmls(this.bf).values().iterator();
      while (xmlIter.hasNext()) {
        XmlBeanDefinitionResource monitoredXml = (XmlBeanDefinitionResource)xmlIter.next();
        monitoredXml.scheduleForReloading();
      }
      // The call comes before the OR so it is never short-circuited, and the first pass's result
      // is kept.
      xmlsReloaded = checkAndReloadMonitoredXmls() || xmlsReloaded;
    }

    if (propertiesReloaded || xmlsReloaded) {
      // Caching stays off only while configurers are reprocessed, and the finally block clears the
      // flag even if reprocessing throws.
      JrBeanReloader.disableMetadataCaching.set(Boolean.TRUE);
      try {
        PropertyResourceConfigurerHelper.cleanValueResolverCache(this.bf);
        PropertyResourceConfigurerHelper.reprocessPropertyConfigurers(this.bf);
      } finally {
        JrBeanReloader.disableMetadataCaching.set(null);
      }
    }
    
    // The timestamp is set only when the check completes without an exception.
    bfd.setLastXmlCheck(System.currentTimeMillis());
  }

  private boolean checkAndReloadMonitoredXmls() {
    StopWatch sw = log.createStopWatch("XmlBeanDefinitionManager.checkAndReload");
    boolean xmlsReloaded = false;
    try {
      // Iterates a copied array of the map values, so entries added to the map during a reload do
      // not disturb the loop.
      for (Iterator iterator = Arrays.asList(getMonitoredXmls(this.bf).values().toArray()).iterator(); iterator.hasNext();) {
        XmlBeanDefinitionResource mxml = (XmlBeanDefinitionResource)iterator.next();
        // The reload runs first, so every resource is checked even after one has already reported
        // a reload.
        xmlsReloaded = mxml.checkAndReload() || xmlsReloaded;
      }
      return xmlsReloaded;
    } finally {
      // createStopWatch may return null, so stopping it is guarded.
      if (sw != null) {
        sw.stop();
      }
    }
  }
  
  /**
   * Always returns its input unchanged, and only records the name for later removal.
   */
  public static String generatedName(BeanDefinition definition, BeanDefinitionRegistry registry, boolean isInnerBean, String generatedName) {
    if(JrBeanReloader.isReloadingBeanDefinitions()){
      log.info("Regenerated bean name: {} ", generatedName); 
    } else {
      log.info("Generated bean name: {}", generatedName);
    }
    
    // The fixed global list is checked first, then the per-factory untracked names.
    if (generatedNamesNoTrack.contains(generatedName)) {
      log.info("Untracked generated bean name: {}", generatedName);
      return generatedName;
    }

    // If the registry has no matching factory, no tracking happens.
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(registry);
    if (bf != null) {
      JrBeanFactoryData data = bf.getBeanFactoryData();
      if (data.isUntrackedGeneratedBeanName(generatedName)) {
        log.info("Untracked generated bean name (context-specific): {}", generatedName);
        return generatedName;
      }

      // The current resource is the top of the stack pushed by enterXmlResource; if it is null,
      // the name cannot be tracked.
      XmlBeanDefinitionResource resource = data.getCurrentResource();
      if (resource != null) {
        log.info("Added name {} to resource: {} ", generatedName, resource); 
        resource.getGeneratedNames().add(generatedName);
      } else {
        log.info("No context resource to track generated names!"); 
      }
    }
    return generatedName;
  }

  /**
   * Must be paired with exitParseImportedXml around parsing of an imported XML.
   */
  public static void enterParseImportedXml() {
    MonitorUtil.enter(PARSE_IMPORTED_KEY);
  }

  public static void exitParseImportedXml() {
    MonitorUtil.exit(PARSE_IMPORTED_KEY);
  }

  /**
   * Returns true only while an import is being parsed, during bean definition reloading, and when
   * the resource is already monitored. A resolved File key takes precedence, and in that case the
   * URL is never consulted.
   */
  public static boolean shouldIgnoreXmlResource(BeanDefinitionReader bdr, Resource res) {
    if (MonitorUtil.isActive(PARSE_IMPORTED_KEY)) {
      if(JrBeanReloader.isReloadingBeanDefinitions()) {
        JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(bdr);
        if (bf == null) {
          return false;
        }
        Map monitoredXmls = getMonitoredXmls(bf);
        File file = getFile(res);
        if (file != null) {
          return monitoredXmls.containsKey(file);
        }

        URL url = getURL(res);
        if (url != null) {
          return monitoredXmls.containsKey(url);
        }
      }
    }

    return false;
  }

  /**
   * Must be paired with exitXmlResource, which pops the entry pushed here; a null resource is
   * pushed as well.
   */
  public static void enterXmlResource(BeanDefinitionReader bdr, Resource res) {
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(bdr);
    if (bf == null) {
      return;
    }

    StopWatch sw = log.createStopWatch("XmlBeanDefinitionManager.enterXmlResource");
    try {
      XmlBeanDefinitionResource resource = doRegisterXmlResource(bdr, bf, res);
      JrBeanFactoryData data = bf.getBeanFactoryData();
      data.pushResource(resource);

      // Reads the top of the stack back, rather than using the value that was just registered.
      resource = data.getCurrentResource();
      log.info("Pushed context resource: {}", resource); 
      // On reload, the beans generated by the last parse are removed and the list is cleared, so
      // the re-parse repopulates it through generatedName.
      if (resource != null && ( JrBeanReloader.isReloadingBeanDefinitions())) {
        // reloading
        List names = resource.getGeneratedNames();
        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
          String beanName = (String) iterator.next();
          // The removal is recorded first, because jrRemoveBeanDefinition drops the definition
          // from the map being read.
          data.recordRemovedBeanDefinition(beanName, (BeanDefinition) bf.jrGetBeanDefinitionMap().get(beanName));
          bf.jrRemoveBeanDefinition(beanName);
          log.info("Removed generated bean name: {}", beanName); 
        }
        log.info("Removed generated names from resource: {}", resource); 
        names.clear();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  public static void exitXmlResource(BeanDefinitionReader bdr, Resource res) {
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(bdr);
    if (bf == null) {
      return;
    }

    JrBeanFactoryData data = bf.getBeanFactoryData();
    // The resource's security chain position is reset to -1 when it leaves the stack.
    XmlBeanDefinitionResource xmlResource = data.popResource();
    if (xmlResource != null) {
      xmlResource.setSecurityChainPosition(-1);
    }
    log.info("Popped context resource: {}", xmlResource);
  }

  /**
   * A File key is tried before a URL key, and an existing entry is reused. A new entry is stored
   * only if lastModified is positive; otherwise null is returned after the monitoring message has
   * been logged.
   */
  private static XmlBeanDefinitionResource doRegisterXmlResource(BeanDefinitionReader bdr, JrDefaultListableBeanFactory bf, Resource res) {
    Map monitoredXmls = getMonitoredXmls(bf);
    File file = getFile(res);
    if (file != null) {
      XmlBeanDefinitionResource resource = (XmlBeanDefinitionResource) monitoredXmls.get(file);
      if (resource != null) {
        return resource;
      } 

      log.infoEcho("Monitoring Spring bean definitions in '{}'.", new Object[] { file });
      FileResource xmlRes = new FileResource(file);
      if (xmlRes.lastModified() > 0) {
        resource = new XmlBeanDefinitionResource(bdr, new FileSystemResource(file), xmlRes);
        monitoredXmls.put(file, resource);
      }
      return resource;
    }
    
    // URL monitoring is used only when the file lookup failed and non-file XMLs are not skipped.
    if(!skipNonFileXmls) {
      URL url = getURL(res);
      if (url != null) {
        XmlBeanDefinitionResource resource = (XmlBeanDefinitionResource) monitoredXmls.get(url);
        if (resource != null) {
          return resource;
        } 
        
        log.infoEcho("Monitoring Spring bean definitions in '{}'.", new Object[] { url });
        URLResource xmlRes = new URLResource(url);
        if (xmlRes.lastModified() > 0) {
          resource = new XmlBeanDefinitionResource(bdr, new UrlResource(url), xmlRes);
          monitoredXmls.put(url, resource);
        }
        return resource;
      }
    }
    
    return null;
  }

  private static Map getMonitoredXmls(JrDefaultListableBeanFactory bf) {
    return bf.getBeanFactoryData().getMonitoredXmls();
  }

  /**
   * First tries the resource's own file. On IOException, it converts the URL with ResourceUtils
   * instead. Any other failure is logged, and null is returned.
   */
  public static File getFile(Resource res) {
    try {
      return res.getFile();
    } catch (IOException e) {
      try {
        return ResourceUtils.getFile(res.getURL());
      } catch (Exception ex) {
        // The logged message comes from the first IOException, not from the fallback failure.
        log.info("Failed to get file from resource: {}", e.getMessage());
      }
    } catch (Throwable e) {
      if (log.isEnabled()) {
        log.info("Getting file for '" + getURL(res) + "' failed with: " + e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Returns null when the resource cannot expose a URL.
   */
  public static URL getURL(Resource res) {
    try {
      return res.getURL();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Lazily cached by the PARSE_IMPORTED_KEY initializer.
   */
  static Class xmlBeanDefinitionManagerClass;
  /*GENERATED METHOD*/
  static Class loadClass(String className) {
    // ClassNotFoundException becomes a NoClassDefFoundError that carries the original cause, and
    // rethrow passes it on unchanged.
    try {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /*GENERATED METHOD*/
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets any Throwable leave without a throws clause, so the declared
    // RuntimeException return value is never produced.
    throw (T)thrown;
  }

}
