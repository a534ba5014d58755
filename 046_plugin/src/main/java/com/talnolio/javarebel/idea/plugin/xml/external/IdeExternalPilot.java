/*
 * Reports whether this process is in the external-IDE pilot, caching the result in a static
 * reference after the first check.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.common.util.ABTestUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class IdeExternalPilot {

  /**
   * Null until the first isInPilot call stores a result.
   */
  private static final AtomicReference<Boolean> inPilotRef = new AtomicReference<>();

  public static boolean isInPilot() {
    // Decided once per process; the config flag can force the pilot on
    if (inPilotRef.get() == null) {
      boolean inPilot = ABTestUtil.isMatch(20, JRebelLicensing.getInstance().getGuid(), "ide-external-pilot");
      // The config flag is only ORed in, so it can turn the pilot on but never off.
      inPilotRef.set(inPilot || RebelConf.getBooleanOrDefault("rebel.ide.test.intellij_external_pilot", false));
    }
    return inPilotRef.get();
  }

}
