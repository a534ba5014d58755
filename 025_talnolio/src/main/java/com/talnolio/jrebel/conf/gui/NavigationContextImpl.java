/*
 * Holds a fixed list of screen titles and the current screen index, and moves between screens on
 * request. go first asks every registered listener whether to veto. Only if none does it update
 * the index and call navigated on each listener in registration order. next and prev call go with
 * the adjacent index. A one-shot activation hint can be parked here for a later screen to pick up.
 */
package com.talnolio.jrebel.conf.gui;

import com.talnolio.jrebel.conf.gui.activation.LicensePanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default navigation context implementation.
 * 
 */
public class NavigationContextImpl implements NavigationContext, NavigationContext.NavigationListener {
  private static final Log log = LogFactory.getLog(NavigationContextImpl.class);

  /**
   * Copied from the constructor's list into an array, so later changes to that list do not change
   * the title count.
   */
  private final String[] TITLES;

  private final List listeners = new ArrayList();
  private int currentIndex;
  private LicensePanel.ActivationHint activationHint;

  public NavigationContextImpl(List titles, int startIndex) {
    this.TITLES = (String[]) titles.toArray(new String[titles.size()]);
    // startIndex is not checked against the title count.
    this.currentIndex = startIndex;
  }

  public int count() {
    return TITLES.length;
  }

  public String getTitle(int index) {
    return TITLES[index];
  }

  public synchronized int getCurrentIndex() {
    return currentIndex;
  }

  public boolean isFirst() {
    return getCurrentIndex() == 0;
  }

  public boolean isLast() {
    return getCurrentIndex() == count() - 1;
  }

  public boolean isNextEnabled() {
    // Checking isLast first keeps getNextIndex from pointing one past the last title; next and
    // prev do no bounds check of their own.
    return !isLast() && isEnabled(getNextIndex());
  }

  public boolean isPrevEnabled() {
    return !isFirst() && isEnabled(getPrevIndex());
  }

  public void next() {
    go(getNextIndex());
  }

  public void prev() {
    go(getPrevIndex());
  }

  public void addNavigationListener(NavigationContext.NavigationListener listener) {
    listeners.add(listener);
  }

  public void removeNavigationListener(NavigationContext.NavigationListener listener) {
    listeners.remove(listener);
  }

  // Interface NavigationListener

  public void navigated() {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      ((NavigationContext.NavigationListener) it.next()).navigated();
    }
  }

  // Code

  private int getNextIndex() {
    return currentIndex + 1;
  }

  private int getPrevIndex() {
    return currentIndex - 1;
  }

  public synchronized boolean isEnabled(int index) {
    // Every index is allowed here, so in this class go does not reach its exception branch.
    return true;
  }

  public synchronized boolean go(int index) {
    if (!isEnabled(index)) {
      throw new IllegalStateException("Operation not allowed (" + getTitle(index) + ")");
    } else {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        // The first listener that returns true ends the loop, and go returns false with
        // currentIndex unchanged, so later listeners are not asked.
        if (((NavigationContext.NavigationListener) it.next()).veto()) {
          return false;
        }
      }
      currentIndex = index;
      navigated();
      return true;
    }
  }

  public boolean veto() {
    return false;
  }

  public LicensePanel.ActivationHint getAndClearActivationHint() {
    // Reading clears the hint, so a second call returns null until setActivationHint is called
    // again.
    LicensePanel.ActivationHint hint = activationHint;
    activationHint = null;
    return hint;
  }

  public void setActivationHint(LicensePanel.ActivationHint activationHint) {
    this.activationHint = activationHint;
  }
}
