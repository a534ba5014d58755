package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the metrics messages (all in UTC).
 */
public final class MetricsUtil {

  private MetricsUtil() {
  }

  /**
   * @return the time as "yyyy-MM-dd'T'HH:mm:ss", such as "2017-03-01T13:45:00".
   */
  public static String toMixPanelDateFormat(long timeMillis) {
    return format("yyyy-MM-dd'T'HH:mm:ss", timeMillis);
  }

  /**
   * @return the time truncated to the hour, as "yyyy-MM-dd'T'HH:00:00".
   */
  public static String toMixPanelTruncatedDateFormat(long timeMillis) {
    return format("yyyy-MM-dd'T'HH':00:00'", timeMillis);
  }

  /**
   * @return the date as "yyyy-MM-dd".
   */
  public static String toMixPanelShortDateFormat(long timeMillis) {
    return format("yyyy-MM-dd", timeMillis);
  }

  private static String format(String pattern, long timeMillis) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(timeMillis));
  }
}
