/*
 * Puts a guid into an experiment's pass group deterministically. The SHA-1 of guid@experimentId,
 * read as a non-negative number modulo 1000, gives a bucket from 0 to 999, and isMatch passes
 * buckets below the percentage's share of 1000.
 */
package org.zeroturnaround.common.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class ABTestUtil {

  public static final Log log = JRebelClientAdapter.getInstance().getLogger(ABTestUtil.class);

  private static final int BUCKET_MAX = 999;

  private static final BigInteger BIGINT_MOD = BigInteger.valueOf(BUCKET_MAX + 1);

  private static int getBucket(String input) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      // Signum 1 makes the digest a non-negative number, so mod yields 0 to 999.
      BigInteger num = new BigInteger(1, sha1.digest(input.getBytes("UTF-8")));
      return num.mod(BIGINT_MOD).intValue();
    } catch (NoSuchAlgorithmException e) {
      log.debug("Failed to get ab-bucket for input due to NoSuchAlgorithm, using max= {}", BUCKET_MAX);
      return BUCKET_MAX;
    } catch (UnsupportedEncodingException e) {
      log.debug("Failed to get ab-bucket for input due to UnsupportedEncoding, using max= {}", BUCKET_MAX);
      return BUCKET_MAX;

    }
  }

  public static boolean isMatch(int passPercentage, String guid, String experimentId) {
    if (passPercentage < 1 || passPercentage > 99) {
      throw new IllegalArgumentException("percentage: " + passPercentage);
    }
    // For example, 25 percent gives 25*1000/100 = 250, so buckets 0 to 249 pass; the fallback
    // bucket 999 fails even at 99 percent, whose threshold is 990.
    int threshold = (int) ((passPercentage * BIGINT_MOD.doubleValue()) / 100);
    int bucket = getBucket(guid + "@" + experimentId);
    return bucket < threshold;
  }
}
