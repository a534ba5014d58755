/*
 * Turns durations into short display strings: a plain seconds count becomes compact text such as
 * "2m 5s", and a TimeAmount becomes wording in seconds, minutes, hours or days. In that wording
 * each number is wrapped by HtmlUtils.fat, and the fat and html helpers simply delegate to
 * HtmlUtils.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class TimeFormatter {
  private static final int SECONDS_IN_MINUTE = 60;

  public static String toMinutesAndSeconds(int inSeconds) {
    // The test is strictly greater, so exactly 60 stays "60s"; 125 gives "2m" plus remainder 5,
    // "2m 5s", while 120 gives just "2m".
    if (inSeconds > SECONDS_IN_MINUTE) {
      String result = (inSeconds / SECONDS_IN_MINUTE) + "m";
      if (inSeconds % SECONDS_IN_MINUTE != 0) {
        result += " " + secondsString(inSeconds % SECONDS_IN_MINUTE);
      }
      return result;
    }
    return secondsString(inSeconds);
  }

  public static String toHoursMinutesSeconds(TimeAmount time) {
    if (time.toMinutes() < 1) {
      return fat(time.toSeconds()) + " seconds";
    } else if (time.toHours() < 2 && time.toHours() >= 1) {
      return fat(1) + " hour and " + fat(time.toMinutes() - TimeUnit.HOURS.toMinutes(1)) + " minutes";
    } else if (time.toHours() < 1) {
      return fat(time.toMinutes()) + " minutes";
    }
    return fat(time.toHours()) + " hours";
  }

  public static String toDaysHoursMinutes(TimeAmount time) {
    if (time.toDays() >= 1) {
      // Hours modulo 24 keep only the part past whole days, so 50 hours gives 2 days and 2 hours;
      // the plural "s" is added only for counts above one.
      TimeAmount remainingHours = TimeAmount.hours(time.toHours() % 24);
      return fat(time.toDays()) + " day" + (time.toDays() > 1 ? "s" : "") + " and " + fat(remainingHours.toHours()) + " hour"
          + (remainingHours.toHours() > 1 ? "s" : "");
    } else if (time.toMinutes() < 1) {
      return fat(time.toSeconds()) + " seconds";
    } else if (time.toHours() < 2 && time.toHours() >= 1) {
      return fat(1) + " hour and " + fat(time.toMinutes() - TimeUnit.HOURS.toMinutes(1)) + " minutes";
    } else if (time.toHours() < 1) {
      return fat(time.toMinutes()) + " minutes";
    }
    return fat(time.toHours()) + " hours";
  }

  private static String secondsString(int i) {
    return i + "s";
  }

  public static String fat(String text) {
    return HtmlUtils.fat(text);
  }

  public static String fat(Number number) {
    return HtmlUtils.fat(number.toString());
  }
  
  public static String html(String s) {
    return HtmlUtils.html(s);
  }
}
