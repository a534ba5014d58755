/*
 * Tries several license sources in a fixed priority order and returns the first non-null license,
 * throwing LicenseException when none yields one. The order is remoting first, then the source
 * picked by the preferred-license setting, then server, file and MyJRebelSource. A
 * LicenseException thrown by a source is not caught here, so it ends the search early.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseSourceChain implements LicenseSource2 {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  /**
   * LinkedHashSet keeps insertion order and drops duplicates, so the preferred source keeps its
   * earlier slot and is not tried twice.
   */
  private LinkedHashSet sources = new LinkedHashSet();

  private LicenseServerSource serverSource;
  private LicenseFileSource fileSource;
  private RemotingLicenseSource remotingSource;
  private MyJRebelSource myJRebelSource;

  public LicenseSourceChain() {
    this(true);
  }

  public LicenseSourceChain(boolean strictMode) {
    Map map = new HashMap();
    map.put(BoxedNumbers.box(0), fileSource = new LicenseFileSource());
    map.put(BoxedNumbers.box(1), serverSource = new LicenseServerSource(strictMode));
    map.put(BoxedNumbers.box(2), myJRebelSource = new MyJRebelSource());
    this.remotingSource = new RemotingLicenseSource();

    sources.add(remotingSource);
    // Setting 0 picks the file source, 1 the server source, 2 the MyJRebelSource; e.g. with 1 the
    // server source runs right after remoting and is not added again below.
    sources.add(map.get(BoxedNumbers.box(LicensingSettings.getPreferredLicense())));
    sources.add(serverSource);
    sources.add(fileSource);
    sources.add(myJRebelSource);
  }

  public License getLicense() throws LicenseException {
    for (Iterator i = sources.iterator(); i.hasNext();) {
      LicenseSource2 source = (LicenseSource2) i.next();

      License license = source.getLicense();
      if (license != null) {
        return license;
      } else {
        logger.info(" --> This licensing source didn't find valid licensing");
      }
    }

    logger.warn("All licenses sources have failed!");
    throw new LicenseException("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND");
  }

  /**
   * Only the MyJRebelSource token and the server configuration count here; the file and remoting
   * sources are not checked.
   */
  public boolean isAnyLicenseAvailable() {
    if (myJRebelSource.isConfigured()) {
      return true;
    } else if (serverSource.isLicenseServerConfigured()) {
      return true;
    } else {
      return false;
    }
  }
}
