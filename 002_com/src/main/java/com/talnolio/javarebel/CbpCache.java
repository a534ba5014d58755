/*
 * Provides a disk-backed cache of processed class bytes, keyed by processor and input. The static
 * cache is built once during class initialization through CacheInitAction with the security
 * manager bypassed. When it is null, computeKey returns null. get and put wrap keys in CacheKey2
 * and log I/O failures instead of throwing, with get then returning null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassBytecodeProcessorCache;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class CbpCache implements ClassBytecodeProcessorCache {
  private static final Logger LOG = LoggerFactory.getLogger("CBP-Cache");

  /**
   * Assigned only by CacheInitAction; null means caching is off.
   */
  static DiskClassCache<CacheKey2> cache;

  static {
    SecurityController.doWithoutSecurityManager(new CacheInitAction());
  }

  /**
   * Declared after the static block, so cache is already assigned when the singleton is created.
   */
  private static final CbpCache INSTANCE = new CbpCache();

  public static CbpCache getInstance() {
    return INSTANCE;
  }

  private CbpCache() {
  }

  public String computeKey(String className, byte[] bytes, ClassBytecodeProcessor cbp, String context) {
    if (cache == null) {
      return null;
    }
    StopWatch sw = LOG.createStopWatch("CBPCache#computeKey");
    try {
      // The key is two hex hashes joined by '|', one over processor class name plus context and
      // one over the bytes; hashes 255 and 16 give "ff|10". className is not part of it.
      int buh = MiscUtil.hash32(cbp.getClass().getName() + '|' + context);
      int bytesh = MiscUtil.hash32(bytes);
      return Integer.toHexString(buh) + '|' + Integer.toHexString(bytesh);
    } finally {
      sw.stop();
    }
  }

  public byte[] get(String cacheKey) {
    try {
      return cache.get(new CacheKey2(cacheKey));
    } catch (IOException e) {
      LOG.error("Failed to read CBP cache", e);
      return null;
    }
  }

  public void put(String cacheKey, byte[] classBytecode) {
    try {
      cache.put(new CacheKey2(cacheKey), classBytecode);
    } catch (IOException e) {
      LOG.error("Failed to write CBP cache", e);
    }
  }

  static DiskClassCache<CacheKey2> createCache() {
    // These checks run in order, and any one disables the cache: the system property set to
    // "true", any plugin location property set, or the cache flag off.
    if (Boolean.getBoolean("rebel.griffin.bootstrap_run")) {
      LOG.info("CBP cache disabled during bootstrap run");
      return null;
    }
    if (PluginConfig.getPluginsBase() != null
        || PluginConfig.getPlugins() != null
        || PluginConfig.getPlugin() != null) {
      LOG.info("CBP cache is disabled with rebel.plugin_base / rebel.plugins / rebel.plugin properties");
      return null;
    }
    if (!PluginConfig.isCbpCache()) {
      LOG.info("CBP cache disabled via property");
      return null;
    }

    try {
      StringBuilder sbAppKey = new StringBuilder();
      sbAppKey.append(PluginConfig.getImplementationTitle());
      sbAppKey.append('|');
      sbAppKey.append(PluginConfig.getSpecificationVersion());
      sbAppKey.append('|');
      sbAppKey.append(PluginConfig.getImplementationVersion());
      // The directory name carries a hash of title, specification version and implementation
      // version, so each distinct combination gets its own cache directory.
      String hash = Integer.toHexString(MiscUtil.hash32(sbAppKey));
      File tempDir = TempIntegrationFactory.getInstance().getTempDir("cbp-cache-" + hash);
      LOG.info("Using cache ID: {}", sbAppKey);
      LOG.info("Using cache dir: {}", tempDir);
      return DiskClassCache.open("cbpc", tempDir, new StringKeyConverter());
    } catch (Exception e) {
      LOG.error("Failed to initialize CBP cache", e);
    }

    return null;
  }
}
