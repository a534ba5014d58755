package com.talnolio.jrebel.conf.gui;

import com.talnolio.jrebel.conf.gui.activation.LicensePanel;

/**
 * Navigation context tracks the current screen and navigates between screens given just the index of the desired screen.
 * 
 */
public interface NavigationContext {

  /**
   * Returns total screen count.
   * 
   * @return total screen count.
   */
  int count();

  /**
   * Gets title on the given screen index.
   * 
   * @param index
   *          checked screen index.
   * @return title on the given screen index.
   */
  String getTitle(int index);

  /**
   * Returns current screen index.
   * 
   * @return current screen index.
   */
  int getCurrentIndex();

  /**
   * Tells whether our current location is first.
   * 
   * @return whether our current location is first
   */
  boolean isFirst();

  /**
   * Tells whether our current location is last.
   * 
   * @return whether our current location is last.
   */
  boolean isLast();

  /**
   * Tells whether navigation to given location is allowed.
   * 
   * @param index
   *          screen index of checked location.
   * @return whether navigation to given location is allowed.
   */
  boolean isEnabled(int index);

  /**
   * Context should navigate from current location to given.
   * 
   * @param index
   *          location to navigate to.
   * @return whether navigation to the given location happened.
   */
  boolean go(int index);

  /**
   * Tells whether navigation forward (next screen) is allowed.
   * 
   * @return whether navigation forward (next screen) is allowed.
   */
  boolean isNextEnabled();

  /**
   * Tells whether navigation backward (previous screen) is allowed.
   * 
   * @return whether navigation backward (previous screen) is allowed.
   */
  boolean isPrevEnabled();

  /**
   * Navigates forward to next screen.
   */
  void next();

  /**
   * Navigates backward to previous screen.
   */
  void prev();

  /**
   * Adds given navigation listener.
   * 
   * @param listener
   *          to add.
   */
  void addNavigationListener(NavigationListener listener);

  /**
   * Removes given navigation listener.
   * 
   * @param listener
   *          to remove.
   */
  void removeNavigationListener(NavigationListener listener);

  /**
   * Get one-time reference to ActivationHint.
   */
  LicensePanel.ActivationHint getAndClearActivationHint();

  /**
   * Set one-time reference to ActivationHint.
   */
  void setActivationHint(LicensePanel.ActivationHint hint);

  /**
   * Navigation listener is notified when changing screens and may veto the change.
   * 
   */
  interface NavigationListener {

    /**
     * Called before navigation happens.
     * 
     * @return whether navigation should be vetoed.
     */
    boolean veto();

    /**
     * Called when navigation has happened.
     */
    void navigated();
  }

}
