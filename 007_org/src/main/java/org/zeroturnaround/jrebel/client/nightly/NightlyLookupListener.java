package org.zeroturnaround.jrebel.client.nightly;

/**
 * Hears the result of one lookup of the latest nightly build.
 */
public interface NightlyLookupListener {

  /**
   * A listener for a lookup whose result is read later from the cache.
   */
  NightlyLookupListener NOP_LISTENER = new NightlyLookupListener() {
    public void gotResponse(NightlyDto dto) {
    }

    public void gotError() {
    }
  };

  void gotResponse(NightlyDto dto);

  void gotError();
}
