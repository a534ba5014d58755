/*
 * Tests a version against a fixed exclusive minimum and an inclusive last-applied bound: with 2
 * and 4, only versions from 4 up pass.
 */
package com.talnolio.reload;

class VersionGate {

  final int minVersion;
  volatile int appliedVersion;

  VersionGate(int minVersion) {
    this.minVersion = minVersion;
  }

  boolean isApplicable(int currentVersion) {
    return minVersion < currentVersion && currentVersion >= appliedVersion;
  }

  void setAppliedVersion(int to) {
    appliedVersion = to;
  }
}
