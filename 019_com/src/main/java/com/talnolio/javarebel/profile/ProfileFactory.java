/*
 * Holds the single Profile for the process, chosen once during class initialization by
 * AgentTitleCheck.isLrAgent() and loaded by class name. getProfile returns that same instance on
 * every call. A failure while loading is wrapped in a RuntimeException, which during static
 * initialization surfaces as ExceptionInInitializerError.
 */
package com.talnolio.javarebel.profile;

import com.talnolio.javarebel.AgentTitleCheck;

public class ProfileFactory {
  private static Profile profile;

  static {
    // the profile is chosen and created eagerly when the class is initialized
    if (AgentTitleCheck.isLrAgent()) {
      profile = createLiveRebelProfile();
    } else {
      profile = createJRebelProfile();
    }
  }

  private static Profile createLiveRebelProfile() {
    return instantiateProfile("com.talnolio.bundled.com.zeroturnaround.liverebel.agent.LiveRebelProfile", "LiveRebelProfile");
  }

  private static Profile createJRebelProfile() {
    return instantiateProfile("com.talnolio.javarebel.profile.JRebelProfile", "JRebelProfile");
  }

  private static Profile instantiateProfile(String klassName, String profileName) {
    try {
      // The cast is unchecked, so a class that doesn't implement Profile fails at the return as a
      // ClassCastException, which the catch below wraps.
      Class<? extends Profile> klass = (Class)Class.forName(klassName);
      // Needs an accessible no-arg constructor; any failure, including one thrown by that
      // constructor, ends in the catch.
      return klass.newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize " + profileName, e);
    }
  }

  public static Profile getProfile() {
    return profile;
  }
}
