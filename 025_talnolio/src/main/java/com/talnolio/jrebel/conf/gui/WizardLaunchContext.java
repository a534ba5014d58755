/*
 * Describes how the wizard was started. It offers a fixed set of shared instances, each with an
 * IDE flag and display name, plus two flags that Main sets before the frame is opened.
 */
package com.talnolio.jrebel.conf.gui;

public final class WizardLaunchContext {
  public static final WizardLaunchContext NORMAL = new WizardLaunchContext(false, null);
  public static final WizardLaunchContext ECLIPSE = new WizardLaunchContext(true, "Eclipse");
  public static final WizardLaunchContext MYECLIPSE = new WizardLaunchContext(true, "MyEclipse");
  public static final WizardLaunchContext IDEA = new WizardLaunchContext(false, "IntelliJIDEA");
  public static final WizardLaunchContext NETBEANS = new WizardLaunchContext(false, "Netbeans");
  private final boolean ide;
  private final String ideName;
  /**
   * Both flags start false and are only ever set to true. Because the instances are shared
   * constants, a flag once set stays set for every later use of that constant in the same JVM.
   */
  private boolean showActivation = false;
  private boolean jumpToConfigure = false;

  private WizardLaunchContext(boolean ide, String ideName) {
    this.ide = ide;
    this.ideName = ideName;
  }

  public boolean isIdeContext() {
    return this.ide;
  }

  public String getIdeName() {
    return ideName;
  }

  public boolean isShowActivation() {
    return showActivation;
  }

  public WizardLaunchContext showActivation() {
    this.showActivation = true;
    return this;
  }

  public boolean isJumpToConfigure() {
    return jumpToConfigure;
  }

  public void jumpToConfigure() {
    this.jumpToConfigure = true;
  }
}
