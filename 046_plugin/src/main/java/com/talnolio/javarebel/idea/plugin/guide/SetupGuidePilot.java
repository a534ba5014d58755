/*
 * Decides whether this installation takes part in the setup guide pilot and caches the answer in
 * an AtomicReference. The answer comes from an A/B match on the licence GUID or from a test
 * configuration property.
 */
package com.talnolio.javarebel.idea.plugin.guide;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.common.util.ABTestUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class SetupGuidePilot {
   private static final Log log = Log.getInstance(SetupGuidePilot.class);

   private static final AtomicReference<Boolean> inPilotRef = new AtomicReference<>();

   public static boolean isInPilot() {
      // Null means no decision has been made yet.
      if (inPilotRef.get() == null) {
         // ABTestUtil checks the licence GUID under the "setup-guide" key; the
         // rebel.ide.test.setup_guide.pilot property, which defaults to false, can force
         // inclusion.
         boolean inPilot = ABTestUtil.isMatch(50, JRebelLicensing.getInstance().getGuid(), "setup-guide") ||
            RebelConf.getBooleanOrDefault("rebel.ide.test.setup_guide.pilot", false);
         inPilotRef.set(inPilot);
         if (inPilot) {
            // Only a positive result is written to preferences; false is never stored.
            PreferencesWrapper.getInstance().getPrefs().putBoolean("ide.setup-guide.pilot", true);
         }
         log.info("In setup guide pilot: {}", inPilot);
      }
      return inPilotRef.get();
   }
}
