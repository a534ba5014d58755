package com.talnolio.javarebel;

/**
 * Switches of the reload core that RebelFlags and FeatureFlags do not hold. Like those, every
 * setting is read once, when this class is initialized.
 */
public final class ReloadSettings {

  private static final boolean classReloadRequired = PluginConfig.getSetting("rebel.class_reload_required", false);

  private static final boolean proxyCachingDisabled = PluginConfig.getSetting("rebel.disable_proxy_cache", false);

  private static final boolean requestIntegrationDisabled = PluginConfig.getSetting("rebel.disable_request_integration", false);

  private static final boolean rewriteConstructors = PluginConfig.getSetting("rebel.rewrite_constructors", true);

  private static final boolean loaderCheck = PluginConfig.getSetting("rebel.retransform_loader_check", false);

  private static final boolean legacyFlags = PluginConfig.getSetting("rebel.legacy_flags", false);

  private static final boolean keepFacades = PluginConfig.getSetting("rebel.keep_facades", false);

  private static final boolean memberTracking = PluginConfig.getSetting("rebel.track_members", false);

  private ReloadSettings() {
  }

  /**
   * When true, a reload that the licence does not cover throws instead of being skipped.
   */
  public static boolean isClassReloadRequired() {
    return classReloadRequired;
  }

  /**
   * True when the VM was started by the standard java launcher.
   */
  public static boolean isLauncherRun() {
    return "SUN_STANDARD".equals(System.getProperty("sun.java.launcher"));
  }

  /**
   * True when the agent starts in the after-reload state, that is without the fast path that
   * FeatureFlags.isFastBoot turns on.
   */
  public static boolean wasReloaded() {
    return !FeatureFlags.isFastBoot();
  }

  public static boolean isProxyCachingDisabled() {
    return proxyCachingDisabled;
  }

  public static boolean isRequestIntegrationDisabled() {
    return requestIntegrationDisabled;
  }

  public static boolean rewriteConstructors() {
    return rewriteConstructors;
  }

  /**
   * When true, classes that already have a reload module are left out of retransformation.
   */
  public static boolean requiresLoaderCheck() {
    return loaderCheck;
  }

  public static boolean useLegacyFlags() {
    return legacyFlags;
  }

  /**
   * When true, facade classes stay excluded from retransformation after they were reset.
   */
  public static boolean keepsFacades() {
    return keepFacades;
  }

  public static boolean isMemberTrackingEnabled() {
    return memberTracking;
  }
}
