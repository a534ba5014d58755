/*
 * Tries license sources in a fixed order until one returns a non-null LicenseInfo, and throws
 * LicenseException when all of them return null. The order is an optional source passed in by the
 * caller, then the source picked by LicensingConfig's source type, then the server, file and
 * myJRebel sources as fall-backs. The LinkedHashSet keeps insertion order and ignores repeated
 * adds, so the configured source is not tried a second time.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class LicenseSourceChain implements LicenseSource2 {
  /**
   * Keys compared with LicensingConfig.getLicenseSourceType() to choose the preferred source.
   */
  public static final int SOURCE_FILE = 0;
  public static final int SOURCE_SERVER = 1;
  public static final int SOURCE_MYJREBEL = 2;

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private LinkedHashSet<LicenseSource2> sources = new LinkedHashSet<LicenseSource2>();

  private LicenseServerSource serverSource;
  private MyJRebelLicenseSource myJRebelSource;

  public LicenseSourceChain(boolean canDoLease, LicenseSource2 result) {
    Map<Integer, LicenseSource2> map = new HashMap<Integer, LicenseSource2>();
    LicenseSource2 licenseFileSource = new LicenseFileSource();
    // canDoLease selects greedy mode, and otherwise status-check mode. The two flags are never
    // both true, so the constructor does not throw.
    serverSource = new LicenseServerSource(canDoLease, !canDoLease);
    myJRebelSource = new MyJRebelLicenseSource();
    map.put(SOURCE_FILE, licenseFileSource);
    map.put(SOURCE_SERVER, serverSource);
    map.put(SOURCE_MYJREBEL, myJRebelSource);

    if (result != null) {
      sources.add(result);
    }
    sources.add(map.get(LicensingConfig.getLicenseSourceType()));

    // add remaining sources as fall-back
    sources.add(serverSource);
    sources.add(licenseFileSource);
    sources.add(myJRebelSource);
  }

  @Override
  public LicenseInfo load() throws LicenseException {
    for (LicenseSource2 source : sources) {
      // An exception from any source stops the loop and propagates; only a null result moves on to
      // the next source.
      LicenseInfo result = source.load();
      if (result != null) {
        return result;
      }
      else {
        LOG.info(" --> This licensing source didn't find valid licensing");
      }
    }
    LOG.warn("All licenses sources have failed!");
    throw new LicenseException("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND");
  }

  /**
   * Only myJRebel being enabled or a configured license server counts as remote; a license file
   * does not.
   */
  public boolean hasRemoteLicense() {
    if (myJRebelSource.isEnabled()) {
      return true;
    }
    if (serverSource.isConfigured()) {
      return true;
    }
    return false;
  }
}
