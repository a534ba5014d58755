/*
 * Preferences update that keeps the larger of a stored integer string and a new value, storing the
 * value itself when nothing is stored.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.preferences.PreferencesTransaction$UnaryOperator;

class SpringStatsListener$MaxOperator implements PreferencesTransaction$UnaryOperator<String> {

  private final int value;

  public SpringStatsListener$MaxOperator(int value) {
    this.value = value;
  }

  @Override
  public String apply(String previousValue) {
    if (previousValue == null) {
      return String.valueOf(value);
    }
    // Stored "5" with value 3 stays "5"; stored "2" with value 3 becomes "3".
    return String.valueOf(Math.max(Integer.parseInt(previousValue), value));
  }
}
