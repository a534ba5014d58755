/*
 * Overrides sending to log the data and append the current Time.date() with the data to the shared
 * DATA list, with no network call.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.Time;

public final class SegmentIOBackendLite$TestBackend extends SegmentIOBackendLite$HttpBackend {
  public static final List<Object[]> DATA = new ArrayList<Object[]>();

  public SegmentIOBackendLite$TestBackend() {
    super("testToken");
  }

  @Override
  public void sendMessage(String url, String data, String type) {
    // Locks DATA, so concurrent senders append one at a time.
    synchronized (DATA) {
      SegmentIOBackendLite.log.info("TestBackend sending data: " + data);
      DATA.add(new Object[] { Time.date(), data });
    }
  }
}
