/*
 * Asks license sources in a fixed order and returns the first non-null result. The order is
 * remoting, then the preferred source from settings, then server, file and subscription. If every
 * source returns null, it throws.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseSourceChain implements LicenseSource3 {

  public static final int FILE_LICENSING = 0;
  public static final int SERVER2_LICENSING = 1;
  public static final int MYJREBEL_LICENSING = 2;

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  /**
   * Insertion order sets the query order. A duplicate add is ignored, so the preferred source
   * keeps its early place and runs only once.
   */
  private LinkedHashSet<LicenseSource3> sources = new LinkedHashSet<LicenseSource3>();
  private LicenseServer2Source server2Source;
  private LicenseFileSource fileSource;
  private RemotingLicenseSource remotingSource;
  private MyJRebelLicenseSource myJRebelSource;

  /**
   * Creates license source
   */
  public LicenseSourceChain() {
    this(true);
  }

  /**
   * Creates license source
   *
   * @param isFirstStart passed on to the license server source.
   */
  public LicenseSourceChain(boolean isFirstStart) {
    Map<Integer, LicenseSource3> licenses = new HashMap<Integer, LicenseSource3>();

    fileSource = new LicenseFileSource();
    server2Source = new LicenseServer2Source(isFirstStart);
    myJRebelSource = new MyJRebelLicenseSource();
    remotingSource = new RemotingLicenseSource();

    licenses.put(FILE_LICENSING, fileSource);
    licenses.put(SERVER2_LICENSING, server2Source);
    licenses.put(MYJREBEL_LICENSING, myJRebelSource);

    sources.add(remotingSource);
    // For example, a preferred value of 2 (MYJREBEL_LICENSING) puts the subscription source
    // second, ahead of the server and file sources.
    sources.add(licenses.get(LicenseSettings.getPreferredLicense()));
    sources.add(server2Source);
    sources.add(fileSource);
    sources.add(myJRebelSource);
  }

  public LicenseInfo getLicense() throws LicenseException {
    for (LicenseSource3 source : sources) {
      // A LicenseException from any source ends the loop and propagates. Only a null result moves
      // on to the next source.
      LicenseInfo license = source.getLicense();
      if (license != null) {
        return license;
      }
      LOG.info(" --> This licensing source didn't find valid licensing");
    }
    LOG.warn("All licenses sources have failed!");
    throw new LicenseException("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND");
  }

  /**
   * Checks if myJRebel or license server licensing is configured.
   *
   * @return boolean
   */
  public boolean isCloudLicensingAvailable() {
    // Both isConfigured calls run migration and identity setup as a side effect.
    if (myJRebelSource.isConfigured()) {
      return true;
    }

    if (server2Source.isConfigured()) {
      return true;
    }

    return false;
  }
}
