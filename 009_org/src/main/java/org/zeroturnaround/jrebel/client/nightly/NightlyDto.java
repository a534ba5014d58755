/*
 * Immutable result of one lookup: the nightly version, its build timestamp string, and the latest
 * stable release version. The timestamp also names the cache folder and temp file. Only
 * NightlyLookup, within the package, creates instances.
 */
package org.zeroturnaround.jrebel.client.nightly;

import org.zeroturnaround.common.Version;

public class NightlyDto
{

  public final Version nightlyVersion;
  public final String nightlyTimestamp;
  public final Version releaseVersion;

  NightlyDto(Version nightlyVersion, String nightlyTimestamp, Version releaseVersion)
  {
    this.nightlyVersion = nightlyVersion;
    this.nightlyTimestamp = nightlyTimestamp;
    this.releaseVersion = releaseVersion;
  }

  @Override
  public String toString()
  {
    return "NightlyDto [nightlyVersion=" + nightlyVersion + ", nightlyTimestamp=" + nightlyTimestamp
        + ", releaseVersion=" + releaseVersion + "]";
  }

}
